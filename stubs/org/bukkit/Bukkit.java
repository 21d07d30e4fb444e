// Stand-in for the server API: the static entry to the running server's plug-in manager.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    private static PluginManager pluginManager = new PluginManager();

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Called by the server on start, so each server delivers events to its own plug-ins. */
    public static void setPluginManager(PluginManager manager) {
        pluginManager = manager;
    }
}
