/* Stand-in for Bukkit's configuration options: the character that separates a path's keys. */
package org.bukkit.configuration;

public final class ConfigurationOptions {

    private volatile char pathSeparator = '.';

    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char separator) {
        pathSeparator = separator;
        return this;
    }
}
