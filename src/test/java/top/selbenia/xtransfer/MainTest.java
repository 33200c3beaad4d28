/*
 * Runs the plug-in end to end on the test server and checks both the console text it prints and
 * the files it leaves under world/. Before each test the world and plugins folders are wiped and
 * rebuilt with a usercache naming Alex and Steve, a playerdata file for each, and stats and
 * advancements only for Alex. A test loads the compiled plug-in with enable and issues console
 * commands through run, which ticks the scheduler until an expected line appears; only then does
 * it read files. After each test the bukkit.version property is cleared and any running server is
 * stopped.
 */
package top.selbenia.xtransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in as the stand-in server loads it (plugin.yml from target/classes) in a server folder,
 * the working directory that the build gives the tests, and reads what the console is sent.
 */
class MainTest {
    /**
     * Fixed UUIDs give the files each test writes and reads under world/ names known in advance,
     * and usercache.json maps Alex and Steve to them.
     */
    private static final String ALEX = "11111111-1111-1111-1111-111111111111";
    private static final String STEVE = "22222222-2222-2222-2222-222222222222";
    /**
     * JavaPlugin's data folder is plugins/ plus the plug-in's name, so the plug-in's config.yml is
     * written here.
     */
    private static final Path CONFIG = Path.of("plugins/XTransfer/config.yml");

    /**
     * Collects everything the console and the plug-in's logger print, since each Server made in
     * enable prints to it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void makeServerFolder() throws IOException {
        // Folders left by an earlier test, such as a .dat.old backup or an edited config.yml, are
        // removed so each test starts from the same files.
        for (String dir : List.of("world", "plugins")) {
            if (Files.exists(Path.of(dir))) {
                try (Stream<Path> paths = Files.walk(Path.of(dir))) {
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
        write("usercache.json", "[{\"name\":\"Alex\",\"uuid\":\"" + ALEX + "\"},{\"name\":\"Steve\",\"uuid\":\"" + STEVE + "\"}]");
        write("world/playerdata/" + ALEX + ".dat", "alex main");
        write("world/playerdata/" + STEVE + ".dat", "steve main");
        write("world/stats/" + ALEX + ".json", "alex stats");
        // Steve has no stats or advancements, so whatever lands there after a transfer came from
        // Alex.
        write("world/advancements/" + ALEX + ".json", "alex advancements");
    }

    @AfterEach
    void stop() {
        System.clearProperty("bukkit.version");
        if (server != null) server.stop();
    }

    private void enable() {
        // Autoflush makes each println reach out at once, which the polling in run relies on.
        server = new Server(new PrintStream(out, true));
        // Loads the compiled plug-in folder next to the working directory and enables it, which
        // writes config.yml.
        server.load(new File("../classes"));
    }

    /** Runs a console command and gives what the console was sent, after expected shows up. */
    private String run(String command, String expected) throws InterruptedException {
        // Cleared so the checks below see only what this command caused.
        out.reset();
        server.dispatch(server.getConsoleSender(), command);
        // Up to 1000 rounds of one scheduler tick and a 10 ms sleep, roughly ten seconds, for
        // output that comes on later ticks.
        for (int i = 0; i < 1000 && !out.toString().contains(expected); i++) {
            server.getScheduler().tick();
            Thread.sleep(10);
        }
        // Fails with the whole output as its message when the text never showed up.
        assertTrue(out.toString().contains(expected), out::toString);
        return out.toString();
    }

    private static void write(String path, String text) throws IOException {
        // A bare name such as usercache.json has a null parent, so the current folder is created
        // instead.
        Files.createDirectories(Path.of(path).getParent() == null ? Path.of(".") : Path.of(path).getParent());
        Files.writeString(Path.of(path), text);
    }

    private static String read(String path) throws IOException {
        return Files.readString(Path.of(path));
    }

    private void editConfig(String from, String to) throws IOException {
        // This is plain text replacement: a from that is not in the file leaves the file
        // unchanged, with no error.
        Files.writeString(CONFIG, read(CONFIG.toString()).replace(from, to));
    }

    @Test
    void enablesAnswersAndDisables() throws Exception {
        enable();
        assertTrue(Files.exists(CONFIG));
        assertTrue(out.toString().contains("XTransfer V1.0.0 by Example_Dev Enabled"));
        run("xtransfer", "XTransfer V1.0.0 by Example_Dev Running");
        // Stopping calls onDisable, which prints the Disabled line; server is then set to null so
        // the stop after the test does not disable the plug-in twice.
        server.stop();
        assertTrue(out.toString().contains("XTransfer V1.0.0 by Example_Dev Disabled"));
        server = null;
    }

    @Test
    void reloadReadsChangesRestoresMissingKeysAndFallsBackToEnglish() throws Exception {
        enable();
        // Removing the debug line lets the last check show that reload writes missing keys back.
        editConfig("debug: false\n", "");
        // With the unknown code xx, the reload still prints the edited English text, so messages
        // fall back to en.
        editConfig("language: en", "language: xx");
        editConfig("Configuration reloaded.", "Reloaded again.");
        run("xtransfer reload", "Reloaded again.");
        assertTrue(read(CONFIG.toString()).contains("debug: false"));
    }

    @Test
    void transferByNameMovesEachFileToItsOwnPlace() throws Exception {
        enable();
        // The server finds commands only by the names plugin.yml lists, so transfer is a command
        // name of its own that takes the same arguments.
        String output = run("transfer transfer Alex Steve", "Transfer complete.");
        assertTrue(output.contains("From: Alex") && output.contains("To: Steve"), output);
        assertEquals("alex main", read("world/playerdata/" + STEVE + ".dat"));
        // Steve's replaced file is kept beside the new one, with .old appended.
        assertEquals("steve main", read("world/playerdata/" + STEVE + ".dat.old"));
        assertEquals("alex stats", read("world/stats/" + STEVE + ".json"));
        assertEquals("alex advancements", read("world/advancements/" + STEVE + ".json"));
        // Alex's file is still there, so the source is copied rather than moved, and no other file
        // appears.
        assertEquals(List.of(ALEX + ".dat", STEVE + ".dat", STEVE + ".dat.old"), List.of(new File("world/playerdata").list()).stream().sorted().toList());
    }

    @Test
    void transferBefore113MovesJsonStatsAndNoAdvancements() throws Exception {
        // Bukkit.getBukkitVersion reads this as the server version; stop clears it again.
        System.setProperty("bukkit.version", "1.12.2-R0.1-SNAPSHOT");
        enable();
        run("xtransfer transfer Alex Steve", "Transfer complete.");
        assertEquals("alex main", read("world/playerdata/" + STEVE + ".dat"));
        assertEquals("alex stats", read("world/stats/" + STEVE + ".json"));
        assertFalse(Files.exists(Path.of("world/advancements/" + STEVE + ".json")));
    }

    @Test
    void secondTransferOntoTheSamePlayerWaitsForTheFirst() throws Exception {
        String carl = UUID.randomUUID().toString();
        write("world/playerdata/" + carl + ".dat", "carl main");
        // Stats that cannot be read are retried for about a second, which keeps the first transfer running.
        Files.delete(Path.of("world/stats/" + ALEX + ".json"));
        // A folder where the stats file should be cannot be read as a file.
        Files.createDirectory(Path.of("world/stats/" + ALEX + ".json"));
        enable();
        // This command is not waited for, so the second command below is issued while the first is
        // still running.
        server.dispatch(server.getConsoleSender(), "xtransfer transfer Alex Steve");
        // Waits for two completion lines, one for each transfer.
        run("xtransfer transferuuid " + carl + " " + STEVE, "Transfer complete.\nTransfer complete.");
        assertEquals("carl main", read("world/playerdata/" + STEVE + ".dat"));
        // Steve's backup holds Alex's data, so the second transfer began only after the first had
        // written Steve's file.
        assertEquals("alex main", read("world/playerdata/" + STEVE + ".dat.old"));
    }

    @Test
    void transferUuidTakesUndashedUuids() throws Exception {
        enable();
        run("xtransfer transferuuid " + ALEX.replace("-", "") + " " + STEVE.replace("-", ""), "Transfer complete.");
        assertEquals("alex main", read("world/playerdata/" + STEVE + ".dat"));
    }

    @Test
    void failedMoveRollsBackTheBackup() throws Exception {
        // A non-empty folder at Steve's stats target makes the move fail after Steve's main file
        // has been backed up.
        write("world/stats/" + STEVE + ".json/in-the-way", "");
        enable();
        run("xtransfer transfer Alex Steve", "Transfer failed.");
        assertEquals("steve main", read("world/playerdata/" + STEVE + ".dat"));
        // After the rollback no backup is left, and the folder holds exactly the two original
        // files.
        assertFalse(Files.exists(Path.of("world/playerdata/" + STEVE + ".dat.old")));
        assertEquals(List.of(ALEX + ".dat", STEVE + ".dat"), List.of(new File("world/playerdata").list()).stream().sorted().toList());
    }

    @Test
    void onlineTargetIsKickedAndTransferredTwentyTicksLater() throws Exception {
        enable();
        // Puts Steve online, so the transfer must kick him first.
        Player steve = server.join("Steve", UUID.fromString(STEVE));
        String output = run("xtransfer transfer Alex Steve", "Steve was online and has been kicked.");
        assertTrue(output.contains("Steve was kicked: Your player data is being transferred."), output);
        assertFalse(steve.isOnline());
        // Nineteen ticks after the kick nothing has started; run then supplies the twentieth and
        // later ticks.
        for (int i = 0; i < 19; i++) server.getScheduler().tick();
        assertFalse(out.toString().contains("Transferring"), out::toString);
        run("xtransfer", "Transfer complete.");
        assertEquals("alex main", read("world/playerdata/" + STEVE + ".dat"));
    }

    @Test
    void listShowsTwentyFilesThenMoreOrSaysWhatIsMissing() throws Exception {
        // The 23 new files plus Alex's and Steve's make 25, of which 20 are listed and 5 are
        // counted as more.
        for (int i = 0; i < 23; i++) write("world/playerdata/" + UUID.randomUUID() + ".dat", "");
        enable();
        String output = run("xtransfer list", "...and 5 more");
        assertTrue(output.startsWith("Players found: 25"), output);
        assertEquals(20, output.lines().filter(l -> l.startsWith("- ")).count(), output);
        // An empty folder and a missing folder give two different messages.
        for (File f : new File("world/playerdata").listFiles()) f.delete();
        run("xtransfer list", "No player data files found.");
        new File("world/playerdata").delete();
        run("xtransfer list", "The playerdata folder was not found.");
    }

    @Test
    void listByNameShowsItsUuids() throws Exception {
        enable();
        // The lowercase name still finds Alex.
        assertEquals("Players found: 1\n- Alex\n", run("xtransfer list alex", "- Alex"));
    }

    @Test
    void helpAndUsage() throws Exception {
        enable();
        // A bare command and an unknown subcommand both print the same four help lines.
        assertEquals(4, run("transfer", "/xtransfer list [name]").lines().count());
        assertEquals(4, run("xtransfer unknown", "/xtransfer list [name]").lines().count());
        // Too few arguments print only that subcommand's usage line.
        assertEquals("/xtransfer transfer <from> <to> - move a player's data onto another player\n", run("xtransfer transfer Alex", "<from> <to>"));
    }

    @Test
    void senderWithoutPermissionIsRefused() throws Exception {
        enable();
        Player bob = server.join("Bob", UUID.randomUUID());
        server.dispatch(bob, "xtransfer list");
        // A Player here holds no permission, and its messages start with "to" and its name; the
        // substring skips what enable printed.
        assertEquals("to Bob: You do not have permission to do that.\n", out.toString().substring(out.toString().indexOf("to Bob")));
        // A sender without permission is offered nothing.
        assertEquals(List.of(), server.complete(bob, "xtransfer "));
    }

    @Test
    void tabCompletesSubcommandsThenNames() throws Exception {
        enable();
        server.join("Bob", UUID.randomUUID());
        assertEquals(List.of("transfer", "transferuuid"), server.complete(server.getConsoleSender(), "xtransfer tr"));
        // Online players are offered alongside the usercache names, which come lowercased; the
        // list is sorted because its order is not fixed.
        assertEquals(List.of("Bob", "alex", "steve"), server.complete(server.getConsoleSender(), "xtransfer list ").stream().sorted().toList());
    }

    @Test
    void unknownPlayersAndMissingDataAreReported() throws Exception {
        enable();
        run("xtransfer transfer Nobody Steve", "No UUID found for Nobody.");
        run("xtransfer transferuuid not-a-uuid " + STEVE, "No UUID found for not-a-uuid.");
        Files.delete(Path.of("world/playerdata/" + ALEX + ".dat"));
        run("xtransfer transfer Alex Steve", "No player data found for Alex.");
    }

    @Test
    void debugCountsPlayerdataThatUsercacheLacks() throws Exception {
        // Adds a third .dat file whose UUID is not in usercache.json, so with two usercache
        // entries and three .dat files the debug line should count 1 playerdata.
        write("world/playerdata/" + UUID.randomUUID() + ".dat", "");
        enable();
        editConfig("debug: false", "debug: true");
        run("xtransfer reload", "Loaded 2 usercache, 1 playerdata, 2 names");
    }
}
