/* Stand-in for Bukkit's ConfigurationSection: a map of YAML values read by path. */
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    /** The value at the path, a ConfigurationSection for a nested map; null when absent. */
    Object get(String path);

    Object get(String path, Object otherwise);

    String getString(String path);

    /** Any value but a section as its text; the default when absent. */
    String getString(String path, String otherwise);

    /** The default when absent or not a boolean. */
    boolean getBoolean(String path, boolean otherwise);

    /** The default when absent or not a number. */
    double getDouble(String path, double otherwise);

    boolean contains(String path);

    /** The keys in the order they were written; with deep, the nested paths as well. */
    Set<String> getKeys(boolean deep);

    /** Null when the path holds no section. */
    ConfigurationSection getConfigurationSection(String path);
}
