// Stand-in for the server API: the base of a plug-in, which the server creates and enables.
package org.bukkit.plugin.java;

import java.io.File;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private final FileConfiguration config = new YamlConfiguration();
    private File dataFolder;

    public void onEnable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /**
     * Never read from config.yml here, unlike Bukkit.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /** Called by the server before onEnable. */
    public void setDataFolder(File folder) {
        dataFolder = folder;
    }
}
