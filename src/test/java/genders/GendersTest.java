/*
 * Starts the plug-in whose data folder is plugins/Genders on a StandInServer, then checks its
 * files, join prompts, chat handling and commands against printed output and files on disk. Each
 * test builds a server over a fresh JUnit temporary folder with start() and feeds it console lines
 * with run(). run() clears the captured output first, so each assertion sees only that batch. A
 * handler attached before each test and removed after it gathers messages that reach the root
 * logger into log.
 */
package genders;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import server.StandInServer;

class GendersTest {

    @TempDir
    File dir;
    /**
     * Shared by every server a test starts, since start() wraps it in a new auto-flushing
     * PrintStream each time.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<String> log = new ArrayList<>();
    /**
     * Keeps only each record's message text and drops the level and exception, so assertions match
     * exact log strings.
     */
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private StandInServer server;

    @BeforeEach
    void watch() {
        Logger.getLogger("").addHandler(handler);
    }

    @AfterEach
    void stop() {
        Logger.getLogger("").removeHandler(handler);
    }

    private void start() throws Exception {
        server = new StandInServer(dir, new PrintStream(out, true));
    }

    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString();
    }

    private File file(String name) {
        return new File(dir, "plugins/Genders/" + name);
    }

    @Test
    void enableCreatesFilesAndKeepsEdits() throws Exception {
        start();
        assertTrue(log.contains("[Genders] Started"));
        assertTrue(Files.readString(file("genders.yml").toPath()).startsWith("male:\n- ccf.male\n- example.perm\nfemale:"));
        assertTrue(file("users.yml").exists());
        // Only message.select is written, so the restart must keep Pick one while putting back the
        // move and selected keys.
        Files.writeString(file("config.yml").toPath(), "message:\n  select: Pick one\n");
        start();
        String config = Files.readString(file("config.yml").toPath());
        assertTrue(config.contains("Pick one") && config.contains("move:") && config.contains("selected:"));
    }

    @Test
    void joinPromptsOnlyWithoutAnExistingGender() throws Exception {
        file("x").getParentFile().mkdirs();
        // robot is not in genders.yml, so ann is prompted with the list in file order, female then
        // male.
        Files.writeString(file("users.yml").toPath(), "bob:\n  gender: male\nann:\n  gender: robot\n");
        Files.writeString(file("genders.yml").toPath(), "female: []\nmale:\n- genders.info\n");
        start();
        // bob already has a gender, so he moves freely, and his help shows the info line, with
        // genders.info listed under male.
        assertEquals("bob moved\n[bob] \u00a7a[Genders] Commands:\n[bob] \u00a7f/genders info <nickname> - Check gender\n",
                run("join bob", "move bob", "chat bob /genders"));
        assertTrue(run("join ann").endsWith("[ann] \u00a79female, male\n"));
    }

    @Test
    void chatChoosesGenderAndSkipsCancelledLines() throws Exception {
        start();
        // Registered after start, so it lands on the manager this server installed; LOWEST runs it
        // before handlers of higher priority and cancels the line female.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOWEST)
            public void cancel(AsyncPlayerChatEvent event) {
                event.setCancelled(event.getMessage().equals("female"));
            }
        }, null);
        run("join bob");
        assertEquals("", run("chat bob female"));
        // hello is no gender, so bob gets the error and the list again, male then female, as the
        // default genders.yml orders them.
        assertEquals("[bob] \u00a7cGender, that you selected, not exist.\n[bob] \u00a7cPlease select you gender from this list:\n"
                + "[bob] \u00a79male, female\n", run("chat bob hello"));
        assertEquals("[bob] \u00a72Gender selected.\n<bob> hi\n", run("chat bob male", "chat bob hi"));
        assertTrue(Files.readString(file("users.yml").toPath()).contains("bob:\n  gender: male"));
    }

    @Test
    void moveIsCancelledUntilGenderIsChosen() throws Exception {
        start();
        run("join bob");
        // (?s) lets .* span lines: the warning and list go to bob, then the server reports the
        // cancelled move.
        assertTrue(run("move bob").matches("(?s)\\[bob] .*You can't move.*male, female\nbob could not move\n"));
        run("chat bob male");
        assertEquals("bob moved\n", run("move bob"));
    }

    @Test
    void helpListsOnlyPermittedLines() throws Exception {
        start();
        String help = run("genders", "genders foo");
        // Both calls together print eight lines, and the console holds every permission, so reload
        // is among them.
        assertEquals(8, help.split("\n").length);
        assertTrue(help.contains("/genders reload"));
        run("join bob");
        // bob holds no permission, so even a valid subcommand gives him only the header.
        assertEquals("[bob] \u00a7a[Genders] Commands:\n", run("chat bob /genders info bob"));
    }

    @Test
    void infoShowsGenderOrUnknownUser() throws Exception {
        start();
        run("join bob", "chat bob female");
        assertEquals("Gender bob's: female\n\u00a72User not exist\n", run("genders info bob", "genders info ann"));
    }

    @Test
    void setChangesRecordedPlayersAndSurvivesReload() throws Exception {
        start();
        run("join bob", "chat bob male");
        // ann has no record and robot is no gender, so both fail before the change to female
        // succeeds.
        assertEquals("\u00a74Error\n\u00a74Error\n\u00a72Success\n",
                run("genders set ann male", "genders set bob robot", "genders set bob female"));
        run("genders reload");
        assertEquals("Gender bob's: female\n", run("genders info bob"));
    }

    @Test
    void reloadRereadsGendersInFileOrder() throws Exception {
        start();
        Files.writeString(file("genders.yml").toPath(), "zeta: []\nalpha: []\n");
        assertEquals("\u00a72Success\n", run("genders reload"));
        assertTrue(run("join bob").endsWith("zeta, alpha\n"));
    }

    @Test
    void malformedFileIsLoggedAndPluginStillEnables() throws Exception {
        file("x").getParentFile().mkdirs();
        // An unclosed flow list is not valid YAML, so loading fails; the error must be logged
        // while start-up carries on.
        Files.writeString(file("genders.yml").toPath(), "male: [\n");
        start();
        assertTrue(log.contains("Error while loading genders.yml") && log.contains("[Genders] Started"));
    }
}
