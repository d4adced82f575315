/*
 * Sets up the play timer. On enable it writes default config.yml keys and lang.yml messages, binds
 * a Commands executor to each of pt, playtime and playtimer, registers the zp.playtimer and
 * zp.admin permissions, and schedules the counting task. Every 200 ticks, which is ten seconds at
 * the normal 20 ticks per second, each online player's data/<uuid>.yml gains 10 seconds of TIME
 * and their current NAME, and top.yml is re-ranked with that player's new total. Commands reaches
 * the static instance set in onEnable through get(), so that instance is only available after
 * enable.
 */
package com.zeus.playtimer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public final class ZeusPlayTimer extends JavaPlugin {

    private static ZeusPlayTimer plugin;

    @Override
    public void onEnable() {
        plugin = this;
        // saveDefaultConfig copies the bundled config.yml only when none exists; the defaults
        // below then fill any missing keys and saveConfig writes them.
        plugin.saveDefaultConfig();
        FileConfiguration config = getConfig();
        config.addDefault("prefix", "&7[&bZ&eP&7]&r");
        config.addDefault("profile-url", "https://api.mojang.com/users/profiles/minecraft/");
        config.options().copyDefaults(true);
        saveConfig();

        langFile();

        // Each command gets its own executor; they share nothing beyond the files and the static
        // plugin instance.
        getCommand("pt").setExecutor(new Commands());
        getCommand("playtime").setExecutor(new Commands());
        getCommand("playtimer").setExecutor(new Commands());

        Permission zp = new Permission("zp.playtimer");
        Permission zpa = new Permission("zp.admin");
        getServer().getPluginManager().addPermission(zp);
        getServer().getPluginManager().addPermission(zpa);
        // The delayed task only schedules the repeating one, which waits a further 200 ticks, so
        // the first 10 seconds are counted 400 ticks after enable.
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, this::timer, 200);
        System.out.println("[ZP] Zeus Play Timer Enabled.");
    }

    @Override
    public void onDisable() {
        System.out.println("[ZP] Zeus Play Timer Safely Disabled.");
    }

    private void timer(){
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()){
                UUID u = p.getUniqueId();
                File f = new File("plugins/ZeusPlayTimer/data/" + u.toString() + ".yml");
                YamlConfiguration fC = YamlConfiguration.loadConfiguration(f);
                saveConfig(fC, f);

                int seconds = fC.getInt("TIME");
                // The 10 matches the 200-tick period of the repeating task; changing one means
                // changing the other.
                seconds = seconds + 10;
                fC.set("TIME", seconds);
                fC.set("NAME", p.getName());
                saveConfig(fC, f);

                // top.yml is reloaded for each online player, so each player's merge builds on the
                // ranking saved for the previous player.
                File fA = new File("plugins/ZeusPlayTimer/top.yml");
                YamlConfiguration fAC = YamlConfiguration.loadConfiguration(fA);
                saveConfig(fAC, fA);

                // Merge this player's time into the stored top list and re-rank by time, highest first
                HashMap<String, Integer> sort = new HashMap<>();
                for (int x=1; x<=10; x++){
                    // Empty slots read as a null name with time 0 and collapse into one map entry;
                    // a player who is already ranked is overwritten by the next line with the
                    // fresh total.
                    sort.put(fAC.getString(dictionary(x) + ".NAME"), fAC.getInt(dictionary(x) + ".TIME"));
                }
                sort.put(p.getName(), seconds);

                LinkedHashMap<String, Integer> sorted = new LinkedHashMap<>();

                sort.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                        .forEachOrdered(x -> sorted.put(x.getKey(), x.getValue()));

                List<String> index = new ArrayList<>(sorted.keySet());

                // A one-element array serves as a counter that the lambdas can change.
                final int[] count = {0};
                index.forEach(k -> {
                    // Positions past ten map to the section named null through dictionary's
                    // default case.
                    fAC.set(dictionary(count[0]+1) + ".NAME", index.get(count[0]));
                    count[0]++;
                });
                count[0] = 0;
                index.forEach(k -> {
                    // values() follows the same insertion order as the key list, so the TIME at
                    // each position pairs with the NAME written above. Example: stored ONE A 500
                    // and TWO B 300, with B now at 510, sort to ONE B 510 and TWO A 500.
                    fAC.set(dictionary(count[0]+1) + ".TIME", sorted.values().toArray()[count[0]]);
                    count[0]++;
                });

                saveConfig(fAC, fA);
            }
        },200,200);
    }

    /**
     * Prints failures and carries on, like Commands.saveConfig; it accepts any FileConfiguration
     * so it also saves lang.yml.
     */
    private void saveConfig(FileConfiguration yml, File f){
        try { yml.save(f); } catch (IOException e) { e.printStackTrace(); }
    }

    public static ZeusPlayTimer get(){
        return plugin;
    }

    /**
     * Same slot table as in Commands; both classes read and write top.yml by these keys.
     */
    private String dictionary(int input){
        String ret;
        switch(input){
            case 0:
                ret = "ZERO";
                break;
            case 1:
                ret = "ONE";
                break;
            case 2:
                ret = "TWO";
                break;
            case 3:
                ret = "THREE";
                break;
            case 4:
                ret = "FOUR";
                break;
            case 5:
                ret = "FIVE";
                break;
            case 6:
                ret = "SIX";
                break;
            case 7:
                ret = "SEVEN";
                break;
            case 8:
                ret = "EIGHT";
                break;
            case 9:
                ret = "NINE";
                break;
            case 10:
                ret = "TEN";
                break;
            default:
                ret = "null";
                break;
        }
        return ret;
    }

    private void langFile(){
        File lang = new File("plugins/ZeusPlayTimer/lang.yml");
        FileConfiguration langC = YamlConfiguration.loadConfiguration(lang);

        // copyDefaults writes only the keys missing from lang.yml, so edited messages survive
        // restarts.
        langC.addDefault("reload", "&bZeus Stream successfully reloaded.");
        langC.addDefault("data-not-found", "&cData not found. Contact Staff!");
        langC.addDefault("time-played", "&aTime Played:");
        langC.addDefault("player-command", "&cThis is a Player Command.");
        langC.addDefault("no-perms", "&cYou do not have the Permissions to run this command.");
        langC.addDefault("top-10-tag", "&bZeus &ePlay Timer");
        langC.addDefault("not-played-before", "&cPlayer hasn't played here before.");
        langC.addDefault("player-time-played", "&a%playerName%'s Time Played:");
        langC.addDefault("no-player", "&cCan't Find Player! Typo?");

        langC.options().copyDefaults(true);
        saveConfig(langC, lang);
    }

}
