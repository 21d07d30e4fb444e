// Stand-in for the server: loads the plug-in as plugin.yml says and hands it player events and console commands.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private final PrintStream out;
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Object> commands;
    private final JavaPlugin plugin;

    /** The console holds every permission. */
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** Creates the plug-in named by plugin.yml, with its data folder plugins/NAME/ under folder, and enables it. */
    public StandInServer(File folder, PrintStream out) throws Exception {
        this.out = out;
        Map<String, Object> descriptor;
        try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) {
            descriptor = new Yaml().load(in);
        }
        commands = (Map<String, Object>) descriptor.getOrDefault("commands", Map.of());
        Bukkit.setPluginManager(new PluginManager());
        plugin = (JavaPlugin) Class.forName((String) descriptor.get("main")).getDeclaredConstructor().newInstance();
        plugin.setDataFolder(new File(folder, "plugins/" + descriptor.get("name")));
        plugin.onEnable();
    }

    /** Runs one console line: join NAME, chat NAME TEXT, move NAME, quit NAME, or a console command. */
    public void handle(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> {
                players.put(words[1], new Player(words[1], out));
                call(new PlayerJoinEvent(players.get(words[1])));
            }
            case "chat" -> {
                if (words[2].startsWith("/")) {
                    // A slash line goes straight to the command with no event, whereas Bukkit
                    // first fires PlayerCommandPreprocessEvent, which a handler may cancel.
                    dispatch(players.get(words[1]), words[2].substring(1));
                } else if (!call(new AsyncPlayerChatEvent(players.get(words[1]), words[2]))) {
                    out.println("<" + words[1] + "> " + words[2]);
                }
            }
            case "quit" -> call(new PlayerQuitEvent(players.remove(words[1])));
            case "move" -> out.println(words[1] + (call(new PlayerMoveEvent(players.get(words[1])))
                    ? " could not move" : " moved"));
            default -> dispatch(console, line);
        }
    }

    /** Delivers the event and tells whether a handler cancelled it. */
    private boolean call(PlayerEvent event) {
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        // Only an exact key of plugin.yml's commands matches; Bukkit also accepts declared aliases
        // and other letter case.
        if (commands.containsKey(words[0])) {
            // The result of onCommand is ignored; Bukkit sends the command's usage text from
            // plugin.yml when it returns false.
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command");
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                server.handle(line);
            } catch (RuntimeException ex) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not run " + line, ex);
            }
        }
    }
}
