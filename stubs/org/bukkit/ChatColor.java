// Stand-in for the server API: chat colours, each printing as its colour code.
package org.bukkit;

public enum ChatColor {
    DARK_GREEN('2'), DARK_RED('4'), BLUE('9'), GREEN('a'), RED('c'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
