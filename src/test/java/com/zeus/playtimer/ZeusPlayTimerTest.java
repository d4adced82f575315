/*
 * Drives the plug-in end to end through StandInServer: each test starts from an empty plugins
 * folder, types console lines with run, advances time with ticks, and checks either the captured
 * console text or the YAML files the plug-in wrote. Output is captured by swapping System.out
 * before the server is built, so the enable message is in out too. Files are read straight from
 * disk through file, and set edits them there, which is how tests change config.yml and lang.yml
 * before a reload or restart.
 */
package com.zeus.playtimer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ProfileApi;
import standin.StandInServer;

/**
 * Each job as the stand-in server runs it, from a fresh plugins/ folder in surefire's working
 * directory under target/.
 */
class ZeusPlayTimerTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void enable() throws Exception {
        // Deletes the folder left by the previous test; reverse order puts each child before its
        // parent, because File.delete fails on a folder that is not empty.
        Path plugins = Paths.get("plugins");
        if (Files.exists(plugins)) {
            try (Stream<Path> files = Files.walk(plugins)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // Set before the server is built, so the enable message printed by its constructor lands
        // in out.
        System.setOut(new PrintStream(out, true));
        server = new StandInServer();
    }

    /** Runs the console lines and returns what they printed. */
    private String run(String... lines) {
        // Clears earlier output so the result holds only these lines; trim drops the final
        // newline, which lets a one-line reply be compared with assertEquals.
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString().trim();
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /**
     * A file not written yet loads as an empty configuration, so getInt gives 0 and getString
     * gives null.
     */
    private static YamlConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File("plugins/ZeusPlayTimer", name));
    }

    private static void set(String name, String path, Object value) throws IOException {
        YamlConfiguration config = file(name);
        config.set(path, value);
        config.save(new File("plugins/ZeusPlayTimer", name));
    }

    @Test
    void enableWritesConfigAndLangKeepingEditsThenDisables() throws Exception {
        assertTrue(out.toString().contains("[ZP] Zeus Play Timer Enabled."));
        assertEquals("&7[&bZ&eP&7]&r", file("config.yml").getString("prefix"));
        set("lang.yml", "reload", "Done.");
        set("lang.yml", "no-player", null);
        // Enables again over the same folder: the edited reload text must survive and the removed
        // no-player key must come back.
        server = new StandInServer();
        assertEquals("Done.", file("lang.yml").getString("reload"));
        for (String key : ("reload data-not-found time-played player-command no-perms top-10-tag not-played-before"
                + " player-time-played no-player").split(" ")) {
            assertNotNull(file("lang.yml").getString(key), key);
        }
        assertEquals("[ZP] Zeus Play Timer Safely Disabled.", run("stop"));
    }

    @Test
    void timerCreditsOnlinePlayersAndRanksTopHighestFirst() {
        run("join Steve");
        ticks(399);
        // Nothing is expected to be credited before tick 400; a data file not yet written also
        // reads 0 here.
        assertEquals(0, file("data/" + StandInServer.offlineUuid("Steve") + ".yml").getInt("TIME"));
        ticks(1);
        run("join Alex");
        ticks(200);
        YamlConfiguration steve = file("data/" + StandInServer.offlineUuid("Steve") + ".yml");
        // Steve, online for 600 ticks, is expected at 20, while Alex, who joined at tick 400, has
        // 10 and ranks second.
        assertEquals(20, steve.getInt("TIME"));
        assertEquals("Steve", steve.getString("NAME"));
        YamlConfiguration top = file("top.yml");
        assertEquals("Steve", top.getString("ONE.NAME"));
        assertEquals(20, top.getInt("ONE.TIME"));
        assertEquals("Alex", top.getString("TWO.NAME"));
        assertEquals(10, top.getInt("TWO.TIME"));
    }

    @Test
    void ownTimeNeedsDataAndAPlayer() {
        run("join Steve", "perm Steve zp.playtimer");
        assertEquals("[Steve] [ZP] Data not found. Contact Staff!", run("as Steve pt"));
        ticks(400);
        assertEquals("[Steve] [ZP] Time Played: 00:00:10", run("as Steve pt"));
        assertEquals("[ZP] This is a Player Command.", run("pt"));
    }

    @Test
    void namedLookupFindsOnlineThenOfflinePlayersThroughTheProfileApi() throws Exception {
        set("config.yml", "profile-url", ProfileApi.start(0));
        run("pt reload", "join Steve");
        ticks(400);
        // The lowercase lookup is expected to answer with the stored name Steve.
        assertEquals("[ZP] Steve's Time Played: 00:00:10", run("pt steve"));
        run("quit Steve");
        assertEquals("[ZP] Steve's Time Played: 00:00:10", run("pt Steve"));
        // Alex is a valid name, but no data file exists for it.
        assertEquals("[ZP] Player hasn't played here before.", run("pt Alex"));
        assertEquals("[ZP] Can't Find Player! Typo?", run("pt no-such!"));
        // The socket is bound but never accepts, so the plug-in's request gets no reply;
        // assertTimeoutPreemptively fails the test if the lookup takes over 20 seconds, and [1]
        // skips the reload reply.
        try (ServerSocket silent = new ServerSocket(0)) {
            set("config.yml", "profile-url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            assertEquals("[ZP] Can't Find Player! Typo?",
                    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run("pt reload", "pt Alex")).split("\n")[1]);
        }
    }

    @Test
    void topListsEveryRank() {
        run("join Steve");
        ticks(400);
        String top = run("pt top");
        assertTrue(top.startsWith("------------ [ Zeus Play Timer ] ------------"), top);
        // Ranks that nobody holds are expected to show null with zero time.
        assertTrue(top.contains("- 1: Steve: 00:00:10\n    - 2: null: 00:00:00"), top);
        assertTrue(top.contains("- 10: null: 00:00:00"), top);
    }

    @Test
    void helpListsTheCommands() {
        assertTrue(run("pt help").contains("/PT Help (This Command)"));
    }

    @Test
    void reloadRereadsThePrefixForAdminsOnly() throws Exception {
        set("config.yml", "prefix", "&6[New]");
        assertEquals("[New] Zeus Stream successfully reloaded.", run("pt reload"));
        run("join Steve", "perm Steve zp.playtimer");
        // zp.playtimer alone does not allow reload.
        assertEquals("[Steve] [New] You do not have the Permissions to run this command.", run("as Steve pt reload"));
    }

    @Test
    void permissionGate() {
        run("join Bob", "join Ann", "op Ann");
        assertEquals("[Bob] [ZP] You do not have the Permissions to run this command.", run("as Bob pt top"));
        run("perm Bob zp.admin");
        assertEquals("[Bob] [ZP] Zeus Stream successfully reloaded.", run("as Bob pt reload"));
        // Ann holds no nodes, only op.
        assertEquals("[Ann] [ZP] Zeus Stream successfully reloaded.", run("as Ann pt reload"));
    }

    @Test
    void aliasesAnswerAsPt() {
        String help = run("pt help");
        assertEquals(help, run("playtime help"));
        assertEquals(help, run("playtimer help"));
    }

    @Test
    void langEditsShowWithoutReload() throws Exception {
        set("lang.yml", "player-command", "&cPlayers only.");
        // There is no pt reload first: lang.yml is expected to be read when the message is sent.
        assertEquals("[ZP] Players only.", run("pt"));
    }
}
