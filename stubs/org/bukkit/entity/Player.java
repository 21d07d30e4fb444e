// Stand-in for the server API: an online player, whose messages the server prints as [NAME] message.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Player implements CommandSender {

    private final String name;
    private final PrintStream out;
    private final Set<String> permissions = new HashSet<>();

    public Player(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        return permissions.contains(node);
    }

    /** Grants the node for this session only. */
    public void addAttachment(JavaPlugin plugin, String node, boolean value) {
        // False is ignored here; Bukkit records the node as denied.
        if (value) {
            permissions.add(node);
        }
    }
}
