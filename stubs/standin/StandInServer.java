// Stand-in for the Minecraft server that hosts the plug-in: it loads the plug-in from plugin.yml,
// ticks 20 times a second and runs console lines between ticks on the same thread:
//   join NAME, quit NAME, op NAME, perm NAME NODE (grants one permission),
//   as NAME COMMAND [ARGS...] (that player types it), COMMAND [ARGS...] (the console types it), stop.
// What a sender is sent is printed with colour codes stripped; a player's lines start with [NAME].
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = new Sender("CONSOLE", true);
    private final List<Permission> permissions = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final JavaPlugin plugin;
    private long currentTick;
    private int taskCount;
    private boolean running = true;

    /** Loads the plug-in named by plugin.yml on the classpath and enables it. */
    @SuppressWarnings("unchecked")
    public StandInServer() throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init((String) description.get("name"), ((Map<String, Object>) description.get("commands")).keySet());
        plugin.onEnable();
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "":
                break;
            case "join":
                players.computeIfAbsent(words[1], StandInPlayer::new).online = true;
                System.out.println(words[1] + " joined the game");
                break;
            case "quit":
                player(words[1]).online = false;
                break;
            case "op":
                player(words[1]).op = true;
                break;
            case "perm":
                player(words[1]).permissions.add(words[2]);
                break;
            case "as":
                command(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                break;
            case "stop":
                plugin.onDisable();
                running = false;
                break;
            default:
                command(console, words);
        }
    }

    /** One server tick: runs the tasks that are due, which may schedule others. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.next <= currentTick) {
                task.runnable.run();
                if (task.period > 0) {
                    task.next += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    private void command(CommandSender sender, String[] words) {
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            System.out.println("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null || !player.online) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).collect(Collectors.toList());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void addPermission(Permission permission) {
        // Registering the same node twice just adds a second entry here, unlike Bukkit's plugin
        // manager, which throws IllegalArgumentException for a permission already defined.
        permissions.add(permission);
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin owner, Runnable task, long delay) {
        return scheduleSyncRepeatingTask(owner, task, delay, 0);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin owner, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + delay, period));
        return ++taskCount;
    }

    /** Prints the profile API stand-in's URL, then reads console lines until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        System.out.println("Profile API stand-in: " + ProfileApi.start(0));
        StandInServer server = new StandInServer();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.run(line);
                } catch (RuntimeException e) {
                    System.out.println("Cannot run '" + line + "': " + e);
                }
            }
            if (!server.running) {
                System.exit(0);
            }
            server.tick();
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    private static final class Task {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    private static class Sender implements CommandSender {
        final String name;
        final Set<String> permissions = new HashSet<>();
        boolean op;

        Sender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println((this instanceof Player ? "[" + name + "] " : "") + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String node) {
            // An op passes every node here, whereas in Bukkit an op is refused a registered
            // permission whose default is false.
            return op || permissions.contains(node);
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private static final class StandInPlayer extends Sender implements Player {
        boolean online;

        StandInPlayer(String name) {
            super(name, false);
        }

        @Override
        public UUID getUniqueId() {
            return offlineUuid(name);
        }
    }
}
