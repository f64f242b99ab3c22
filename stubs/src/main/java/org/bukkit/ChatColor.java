/* Stand-in for Bukkit's ChatColor: the colours callers use, written as section-sign codes. */
package org.bukkit;

public enum ChatColor {
    GRAY('7'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
