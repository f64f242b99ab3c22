/*
 * Stand-in for Bukkit's MemorySection: the values of one YAML map in the order written, with
 * nested maps as sections. A path is split on the separator of the whole tree's options.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Shared by every section of one tree, so a separator set on the root holds everywhere. */
    protected final ConfigurationOptions options;

    protected MemorySection(ConfigurationOptions options) {
        this.options = options;
    }

    /** Takes the values of a parsed map; a null value counts as absent, as in Bukkit. */
    protected void fill(Map<?, ?> from) {
        values.clear();
        from.forEach((key, value) -> {
            Object kept = value;
            if (value instanceof Map<?, ?> map) {
                MemorySection child = new MemorySection(options);
                child.fill(map);
                kept = child;
            }
            if (kept != null) values.put(String.valueOf(key), kept);
        });
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object otherwise) {
        String[] keys = path.split(Pattern.quote(String.valueOf(options.pathSeparator())), -1);
        MemorySection at = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(at.values.get(keys[i]) instanceof MemorySection next)) return otherwise;
            at = next;
        }
        Object value = at.values.get(keys[keys.length - 1]);
        return value == null ? otherwise : value;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String otherwise) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? otherwise : value.toString();
    }

    @Override
    public boolean getBoolean(String path, boolean otherwise) {
        return get(path) instanceof Boolean b ? b : otherwise;
    }

    @Override
    public double getDouble(String path, double otherwise) {
        return get(path) instanceof Number n ? n.doubleValue() : otherwise;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(inner -> keys.add(key + options.pathSeparator() + inner));
            }
        });
        return keys;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
