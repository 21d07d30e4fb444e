// Stand-in for the server API: a configuration read from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;

public class YamlConfiguration extends FileConfiguration {

    /** Reads the file if it can; a missing or malformed file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Bukkit logs a malformed file as severe; this stub stays silent.
            config.load(file.getPath());
        } catch (Exception ex) {
            // left empty, as the caller loads the file again to see why
        }
        return config;
    }
}
