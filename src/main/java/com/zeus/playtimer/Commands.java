/*
 * Handles the pt, playtime and playtimer commands by reading the YAML files that the plugin's
 * timer writes: data/<uuid>.yml holds one player's TIME and NAME, and top.yml holds the ranked
 * sections ONE to TEN. With no argument it shows the sender's own time. "top" prints the ten
 * slots, "help" lists usage and "reload" reloads config.yml. Any other single word is taken as a
 * player name, matched first among online players and then through the profile URL in config.yml.
 * lang.yml is loaded afresh on every command, so edited messages show without a reload, and times
 * are shown as hh:mm:ss through format.
 */
package com.zeus.playtimer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class Commands implements CommandExecutor {

    /**
     * Only assigned in the reload branch, from the static instance the plugin sets in onEnable;
     * other paths call ZeusPlayTimer.get() directly.
     */
    private ZeusPlayTimer plugin;

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The same executor is registered for all three command names, so each reaches the same
        // argument handling; more than one argument falls through to return true with no message.
        if ((command.getName().equalsIgnoreCase("pt") ||
                command.getName().equalsIgnoreCase("playtime") ||
                command.getName().equalsIgnoreCase("playtimer"))) {
            // Ops and zp.admin holders pass; others without zp.playtimer get one no-perms message.
            if (sender.hasPermission("zp.admin") || permCheck(sender,"zp.playtimer")) {
                // Read on each call rather than cached, so messages follow the current lang.yml
                // contents.
                File lang = new File("plugins/ZeusPlayTimer/lang.yml");
                FileConfiguration langC = YamlConfiguration.loadConfiguration(lang);
                if (args.length == 0) {
                    if (sender instanceof Player) {
                        Player p = (Player) sender;
                        UUID u = p.getUniqueId();
                        File f = new File("plugins/ZeusPlayTimer/data/" + u.toString() + ".yml");
                        YamlConfiguration fC = YamlConfiguration.loadConfiguration(f);
                        // The file is saved straight after loading and before TIME is read; a file
                        // that doesn't exist loads empty, so TIME reads as 0.
                        saveConfig(fC, f);
                        int seconds = fC.getInt("TIME");
                        // A TIME of 0, the default when the key is absent, is treated as no data
                        // rather than as zero time played.
                        if (seconds == 0) {
                            p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("data-not-found")));
                        } else {
                            p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("time-played")) +
                                    " " + ChatColor.GOLD + "" + format(seconds));
                        }
                    } else {
                        // Console and other non-player senders have no data file of their own, so
                        // they get the player-command message instead.
                        sender.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("player-command")));
                    }
                }

                else if (args.length == 1){
                    String arg = args[0];
                    if (arg.equalsIgnoreCase("top")){
                        // top.yml is written by the plugin's repeating timer; its slots are the
                        // sections ONE to TEN produced by dictionary.
                        File f = new File("plugins/ZeusPlayTimer/top.yml");
                        YamlConfiguration fC = YamlConfiguration.loadConfiguration(f);
                        saveConfig(fC, f);

                        sender.sendMessage(ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "------------" + ChatColor.RESET + ChatColor.GRAY +
                                " [ " + ChatColor.translateAlternateColorCodes('&', langC.getString("top-10-tag")) + ChatColor.GRAY +
                                " ] " + ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "------------");


                        // All ten slots are printed even when fewer players are ranked; an empty
                        // slot shows null as its name and 00:00:00 as its time, since getString
                        // gives null and getInt gives 0.
                        for (int x=1; x<=10; x++){
                            sender.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + x + ": " + ChatColor.GREEN + fC.getString(dictionary(x) + ".NAME") +
                                    ": " + ChatColor.GOLD + format(fC.getInt(dictionary(x) + ".TIME")));
                        }

                        sender.sendMessage(ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "------------------------------------------");

                    }

                    else if (arg.equalsIgnoreCase("help")) { helpText(sender); }

                    else if (arg.equalsIgnoreCase("reload")){
                        // permCheck already sends the no-perms message on refusal, so a refused
                        // reload falls through to the final return with nothing more to send. Only
                        // config.yml is reloaded, since lang.yml is read on every command anyway.
                        if (permCheck(sender,"zp.admin")) {
                            plugin = ZeusPlayTimer.get();
                            plugin.reloadConfig();
                            sender.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("reload")));
                            return true;
                        }
                    }

                    else {
                        boolean found = false;
                        UUID u = null;
                        // Online names match case-insensitively, so an online player's UUID comes
                        // from the live server without a web request.
                        for (Player p : Bukkit.getOnlinePlayers()){
                            if (p.getName().equalsIgnoreCase(arg)){
                                found = true;
                                u = p.getUniqueId();
                            }
                        }
                        // Not online: resolve the name through the Mojang profile API
                        if (!found) {
                            try {
                                u = findOnline(arg);
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                        // u stays null when the lookup threw, for example on a timeout or a reply
                        // without a JSON object, and that leads to the no-player message.
                        if (u != null){
                            File f = new File("plugins/ZeusPlayTimer/data/"+ u.toString() + ".yml");
                            YamlConfiguration fC = YamlConfiguration.loadConfiguration(f);
                            saveConfig(fC, f);
                            int seconds = fC.getInt("TIME");
                            final String name = fC.getString("NAME");

                            // A UUID can resolve through the profile service without any data file
                            // here; NAME is then absent and the player is reported as never having
                            // played. The literal string null is handled the same way.
                            if (name == null || name.equalsIgnoreCase("null")){
                                sender.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("not-played-before")));
                            } else {
                                // The placeholder takes the NAME saved in the data file, so the
                                // name appears as it was last seen online rather than as typed.
                                sender.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("player-time-played").replaceAll("%playerName%", name)) +
                                        " " + ChatColor.GOLD + "" + format(seconds));
                            }
                        } else {
                            sender.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("no-player")));
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks the name up at config.yml's profile-url, with colour codes removed first. The
     * reply's "id" is 32 hex digits without dashes. A reply without a JSON object, or a service
     * that takes over 5 seconds to connect or to send, makes this throw.
     */
    private UUID findOnline(String name) throws Exception {
        StringBuilder jsonS = new StringBuilder();
        // The stripped name is appended directly to the configured base URL, so profile-url must
        // end where a name can follow, as the default ending in a slash does.
        URL url = new URL(ZeusPlayTimer.get().getConfig().getString("profile-url") + ChatColor.stripColor(name));
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.connect();
        String inputLine;
        // Lines are joined without separators, which leaves a JSON body intact.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            while ((inputLine = in.readLine()) != null) jsonS.append(inputLine);
        }
        JsonObject jsonObject = new Gson().fromJson(jsonS.toString(), JsonObject.class);

        return fromTrimmed(jsonObject.get("id").getAsString());
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, padding each value below 10 with a
     * leading zero. For 3725: hours 1, 125 left, minutes 2, seconds 5, giving 01:02:05. Hours are
     * not capped, so 360000 seconds gives 100:00:00.
     */
    private static String format(int timeInSeconds) {
        int hours = timeInSeconds / 3600;
        int secondsLeft = timeInSeconds - hours * 3600;
        int minutes = secondsLeft / 60;
        int seconds = secondsLeft - minutes * 60;

        String formattedTime = "";
        if (hours < 10) {
            formattedTime += "0";
        }
        formattedTime += hours + ":";

        if (minutes < 10) {
            formattedTime += "0";
        }
        formattedTime += minutes + ":";

        if (seconds < 10) {
            formattedTime += "0";
        }
        formattedTime += seconds ;

        return formattedTime;
    }

    /**
     * Exceptions are printed and swallowed, so callers go on with the in-memory values even when
     * the write fails.
     */
    private void saveConfig(YamlConfiguration yml, File f){
        try { yml.save(f); } catch (IOException e) { e.printStackTrace(); }
    }

    // Turns a 32-character UUID without dashes into the standard dashed form
    private UUID fromTrimmed(String trimmedUUID) throws IllegalArgumentException {
        if (trimmedUUID == null)
            throw new IllegalArgumentException();
        StringBuilder builder = new StringBuilder(trimmedUUID.trim());
        try {
            // Dashes go in from the highest index down, so each insert leaves the earlier
            // positions unchanged and the groups come out as 8-4-4-4-12 characters. A string
            // shorter than 20 characters makes the first insert throw, which is reported as
            // IllegalArgumentException.
            builder.insert(20, "-");
            builder.insert(16, "-");
            builder.insert(12, "-");
            builder.insert(8, "-");
        } catch (StringIndexOutOfBoundsException e) {
            throw new IllegalArgumentException();
        }

        // UUID.fromString still rejects groups that are not hexadecimal.
        return UUID.fromString(builder.toString());
    }

    private String getPrefix(){
        FileConfiguration config = ZeusPlayTimer.get().getConfig();
        // The built-in prefix has no trailing space, while a configured one gets a space appended;
        // onEnable adds prefix as a default, so the built-in one is used only when no prefix value
        // is found.
        if (config.getString("prefix") == null){
            return ChatColor.translateAlternateColorCodes('&', "&7[&bZ&eP&7]&r");
        } else {
            return ChatColor.translateAlternateColorCodes('&', config.getString("prefix")) + " ";
        }
    }

    private boolean permCheck(CommandSender p, String perm) {
        File lang = new File("plugins/ZeusPlayTimer/lang.yml");
        FileConfiguration langC = YamlConfiguration.loadConfiguration(lang);
        // Ops pass whatever their permissions; a refusal sends the no-perms message here, so
        // callers need not send their own.
        if (!p.hasPermission(perm) && !p.isOp()) {
            p.sendMessage(getPrefix() + ChatColor.translateAlternateColorCodes('&', langC.getString("no-perms")));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fixed text that is not read from lang.yml, so it is not affected by message edits.
     */
    private void helpText(CommandSender p) {
        p.sendMessage(ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "------------" + ChatColor.RESET + ChatColor.GRAY + " [ " +
                ChatColor.AQUA + "Zeus " + ChatColor.YELLOW + "Play Timer " + ChatColor.GRAY + "] " +
                ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "------------");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/PT Help " + ChatColor.GRAY + "(" + ChatColor.GREEN + "This Command" +
                ChatColor.GRAY + ")");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/PT Reload");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/PT " + ChatColor.GRAY + "(" + ChatColor.GREEN + "Shows Own Play Time" +
                ChatColor.GRAY + ")");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/PT " + ChatColor.GRAY + "[" + ChatColor.GREEN + "Name" +
                ChatColor.GRAY + "]");
        p.sendMessage(ChatColor.GRAY + "    - " + ChatColor.AQUA + "/PT Top");
        p.sendMessage(ChatColor.GRAY + "" + ChatColor.STRIKETHROUGH + "------------------------------------------");
    }

    /**
     * Maps slot numbers 0 to 10 to the upper-case section keys used in top.yml; ZeusPlayTimer has
     * the same table, and both must agree for the top list to read what the timer writes. Any
     * other number gives the string null.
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

}
