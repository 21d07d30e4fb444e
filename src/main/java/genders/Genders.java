/*
 * Runs a server plugin that makes every player pick a gender from the top-level keys of
 * genders.yml before they can move or chat, then grants that gender's listed permissions. init
 * loads config.yml, users.yml and genders.yml into shared fields that the handlers and the command
 * read. A stored choice in users.yml is applied again on each join. Otherwise, movement and chat
 * stay blocked until a chat line names a valid gender. The activ list is the shared gate: a player
 * in it has had a gender applied this session.
 */
package genders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Gender plugin for bukkit
 */
public class Genders extends JavaPlugin implements Listener {

    /**
     * Shared server logger, used for start-up and file-creation notices; load and save errors go
     * to a class-named logger instead.
     */
    public static final Logger _log = Logger.getLogger("Minecraft");
    private FileConfiguration config;
    private FileConfiguration users;
    /**
     * Players whose gender permissions are attached in this session. onMove and onChat block
     * anyone not in it; setGender adds to it and onQuit removes from it.
     */
    private ArrayList<Player> activ = new ArrayList();
    private FileConfiguration genders;
    /**
     * The four message texts below are read from config.yml by init, after checkconfig has filled
     * in any missing defaults.
     */
    private String select;
    private String move;
    private String incorrect;
    private String selected;

    @Override
    public void onEnable() {
        init();
        _log.info("[Genders] Started");
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onJoin(PlayerJoinEvent event) {
        // Users are keyed by player name, so the stored path is "<name>.gender". A missing value
        // reads as "".
        String gender = users.getString(event.getPlayer().getName() + ".gender", "");
        // A stored gender is used only while it is still a key in genders.yml; a gender that has
        // been removed sends the player back to selection.
        if (!"".equals(gender) && genders.contains(gender)) {
            setGender(gender, event.getPlayer());
        } else {
            event.getPlayer().sendMessage(ChatColor.RED + select);
            // Joins the gender keys with ", ". For keys male and female the line reads "male,
            // female"; an empty genders.yml sends a blank blue line.
            String gnd = "";
            List gndl = getGenderList();
            for (int i = 0; i < gndl.size(); i++) {
                if ("".equals(gnd)) {
                    gnd = gndl.get(i).toString();
                } else {
                    gnd = gnd + ", " + gndl.get(i);
                }
            }
            event.getPlayer().sendMessage(ChatColor.BLUE + gnd);
        }
    }

    @Override
    public synchronized boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("genders")) {
            if (args.length > 0) {
                // A subcommand the sender lacks permission for fails its condition and falls
                // through to the help listing.
                if (args[0].equalsIgnoreCase("reload") && (sender.hasPermission("genders.reload") || sender.hasPermission("genders.*"))) {
                    // Reloads all three files and the messages. Players already in activ keep
                    // their attachments from before the reload.
                    init();
                    sender.sendMessage(ChatColor.DARK_GREEN + "Success");
                } else if (args[0].equalsIgnoreCase("info") && (sender.hasPermission("genders.info") || sender.hasPermission("genders.*"))) {
                    // Only names with a stored gender are found; args[1] must match the users.yml
                    // key exactly.
                    if (args.length >= 2 && users.contains(args[1] + ".gender")) {
                        sender.sendMessage("Gender " + args[1] + "'s: " + users.getString(args[1] + ".gender"));
                    } else {
                        sender.sendMessage(ChatColor.DARK_GREEN + "User not exist");
                    }
                } else if (args[0].equalsIgnoreCase("set") && (sender.hasPermission("genders.set") || sender.hasPermission("genders.*"))) {
                    // Changes only the stored value, and only for a name already in users.yml and
                    // a gender key that exists. An online player's attachments and activ entry
                    // stay as they were until their next join.
                    if (args.length >= 3 && users.contains(args[1] + ".gender") && genders.contains(args[2])) {
                        users.set(args[1] + ".gender", args[2]);
                        try {
                            users.save(getDataFolder() + "/users.yml");
                        } catch (IOException ex) {
                            Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while saving users.yml", ex);
                        }
                        sender.sendMessage(ChatColor.DARK_GREEN + "Success");
                    } else {
                        sender.sendMessage(ChatColor.DARK_RED + "Error");
                    }
                } else {
                    sender.sendMessage(ChatColor.GREEN + "[Genders] Commands:");
                    if (sender.hasPermission("genders.info") || sender.hasPermission("genders.*")) {
                        sender.sendMessage(ChatColor.WHITE + "/genders info <nickname> - Check gender");
                    }
                    if (sender.hasPermission("genders.set") || sender.hasPermission("genders.*")) {
                        sender.sendMessage(ChatColor.WHITE + "/genders set <nickname> <value> - Set gender");
                    }
                    if (sender.hasPermission("genders.reload") || sender.hasPermission("genders.*")) {
                        sender.sendMessage(ChatColor.WHITE + "/genders reload - Reload config");
                    }
                }
            } else {
                sender.sendMessage(ChatColor.GREEN + "[Genders] Commands:");
                if (sender.hasPermission("genders.info") || sender.hasPermission("genders.*")) {
                    sender.sendMessage(ChatColor.WHITE + "/genders info <nickname> - Check gender");
                }
                if (sender.hasPermission("genders.set") || sender.hasPermission("genders.*")) {
                    sender.sendMessage(ChatColor.WHITE + "/genders set <nickname> <value> - Set gender");
                }
                if (sender.hasPermission("genders.reload") || sender.hasPermission("genders.*")) {
                    sender.sendMessage(ChatColor.WHITE + "/genders reload - Reload config");
                }
            }
            // Returning true for any genders input keeps the server from printing the command's
            // usage text.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Skips chat already cancelled by another plugin, so such lines are not taken as gender
     * choices. Chat arrives off the main thread, so the handlers and commands are synchronized.
     */
    @EventHandler(ignoreCancelled = true)
    public synchronized void onChat(AsyncPlayerChatEvent event) throws IOException {
        // Once a player has a gender, their chat passes through untouched. Before that, every line
        // they send is cancelled, whether or not it names a gender.
        if (!activ.contains(event.getPlayer())) {
            event.setCancelled(true);
            String ngnd = event.getMessage();
            // The whole message must equal a gender key. For example, "male" matches the default
            // file, but "male please" gets the incorrect-gender reply.
            if (genders.contains(ngnd)) {
                setGender(ngnd, event.getPlayer());
                // The choice is stored and users.yml written, as the set command also does.
                users.set(event.getPlayer().getName() + ".gender", ngnd);
                // An IOException from this save is not caught here and leaves the handler after
                // the gender has already been applied.
                users.save(getDataFolder() + "/users.yml");
                event.getPlayer().sendMessage(ChatColor.DARK_GREEN + selected);
            } else {
                event.getPlayer().sendMessage(ChatColor.RED + incorrect);
                event.getPlayer().sendMessage(ChatColor.RED + select);
                String gnd = "";
                List gndl = getGenderList();
                for (int i = 0; i < gndl.size(); i++) {
                    if ("".equals(gnd)) {
                        gnd = gndl.get(i).toString();
                    } else {
                        gnd = gnd + ", " + gndl.get(i);
                    }
                }
                event.getPlayer().sendMessage(ChatColor.BLUE + gnd);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public synchronized void onMove(PlayerMoveEvent event) {
        // Every move event of a player without a gender is cancelled, and each one sends the three
        // messages again.
        if (!activ.contains(event.getPlayer())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + move);
            event.getPlayer().sendMessage(ChatColor.RED + select);
            String gnd = "";
            List gndl = getGenderList();
            for (int i = 0; i < gndl.size(); i++) {
                if ("".equals(gnd)) {
                    gnd = gndl.get(i).toString();
                } else {
                    gnd = gnd + ", " + gndl.get(i);
                }
            }
            event.getPlayer().sendMessage(ChatColor.BLUE + gnd);
        }
    }

    @EventHandler
    public synchronized void onQuit(PlayerQuitEvent event) {
        // activ holds online players only, so it does not grow with every session.
        activ.remove(event.getPlayer());
    }

    private void init() {
        // Bukkit's plugin config object is reused and reloaded from the data folder.
        config = getConfig();
        try {
            config.load(getDataFolder().toString() + "/config.yml");
        } catch (FileNotFoundException ex) {
            _log.info("[Genders] Config not found. Creating...");
            try {
                config.save(getDataFolder() + "/config.yml");
            } catch (IOException ex1) {
                Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while loading config.yml", ex1);
            }
        } catch (IOException ex) {
            Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while loading config.yml", ex);
        } catch (InvalidConfigurationException ex) {
            Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while loading config.yml", ex);
        }
        // This must run before the messages are read; otherwise a fresh config would leave select,
        // move, incorrect and selected null.
        checkconfig();
        select = config.getString("message.select");
        move = config.getString("message.move");
        incorrect = config.getString("message.incorrect");
        selected = config.getString("message.selected");
        // loadConfiguration already reads the file. The explicit load that follows exists so a
        // missing file raises FileNotFoundException and gets created empty.
        users = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "users.yml"));
        try {
            users.load(getDataFolder().toString() + "/users.yml");
        } catch (FileNotFoundException ex) {
            _log.info("[Genders] Users file not found. Creating...");
            try {
                users.save(getDataFolder() + "/users.yml");
            } catch (IOException ex1) {
                Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while loading users.yml", ex1);
            }
        } catch (IOException ex) {
            Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while loading users.yml", ex);
        } catch (InvalidConfigurationException ex) {
            Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while loading users.yml", ex);
        }
        // genders.yml maps each gender name to the list of permission nodes it grants. Its
        // top-level keys are the selectable genders.
        genders = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "genders.yml"));
        try {
            genders.load(getDataFolder().toString() + "/genders.yml");
        } catch (FileNotFoundException ex) {
            _log.info("[Genders] Genders file not found. Creating...");
            try {
                // The default file gets two genders, male and female, each with two permission
                // nodes.
                List<String> male = Arrays.asList("ccf.male", "example.perm");
                genders.set("male", male);
                List<String> female = Arrays.asList("ccf.female", "example.perm");
                genders.set("female", female);
                genders.save(getDataFolder() + "/genders.yml");
            } catch (IOException ex1) {
                Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while loading genders.yml", ex1);
            }
        } catch (IOException ex) {
            Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while loading genders.yml", ex);
        } catch (InvalidConfigurationException ex) {
            Logger.getLogger(Genders.class.getName()).log(Level.SEVERE, "Error while loading genders.yml", ex);
        }
    }

    /**
     * Adds a default only for keys that are absent, so edited messages survive. It saves
     * config.yml on every call, including reloads.
     */
    private void checkconfig() {
        if (!config.contains("message.select")) {
            config.set("message.select", "Please select you gender from this list:");
        }
        if (!config.contains("message.move")) {
            config.set("message.move", "You can't move, before you not select any gender");
        }
        if (!config.contains("message.incorrect")) {
            config.set("message.incorrect", "Gender, that you selected, not exist.");
        }
        if (!config.contains("message.selected")) {
            config.set("message.selected", "Gender selected.");
        }
        try {
            config.save(getDataFolder() + "/config.yml");
        } catch (IOException ex) {
            _log.severe(ex.toString());
        }
    }

    /**
     * getKeys(false) returns only top-level names, so nested sections under a gender are not
     * offered as choices.
     */
    public List getGenderList() {
        return Arrays.asList(genders.getKeys(false).toArray());
    }

    /**
     * Marks the player active first, then attaches each permission node listed under the gender as
     * true for this plugin. A new attachment is made on every join, since activ entries are
     * dropped on quit.
     */
    private void setGender(String gender, Player player) {
        activ.add(player);
        List<String> permlist = (List<String>) genders.getList(gender);
        for (int i = 0; i < permlist.size(); i++) {
            player.addAttachment(this, permlist.get(i), true);
        }
    }
}
