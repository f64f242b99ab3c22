/* Stand-in for Bukkit's PluginDescriptionFile: what a plugin.yml says. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name, version, main;
    private final List<String> depend, softDepend;
    private final Map<String, Map<String, Object>> commands, permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this(Map.of("name", name, "version", version, "main", main));
    }

    /** Reads a plugin.yml; IllegalArgumentException when it is not one. */
    public PluginDescriptionFile(InputStream yaml) {
        this(read(yaml));
    }

    private PluginDescriptionFile(Map<?, ?> yaml) {
        if (yaml.get("name") == null || yaml.get("main") == null) {
            // Bukkit also requires a version and checks the name's characters, and it throws its
            // checked InvalidDescriptionException rather than IllegalArgumentException.
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = String.valueOf(yaml.get("name"));
        // With no version line, the version here is the text "null", where Bukkit rejects the
        // file.
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        depend = names(yaml.get("depend"));
        softDepend = names(yaml.get("softdepend"));
        commands = entries(yaml.get("commands"));
        permissions = entries(yaml.get("permissions"));
    }

    private static Map<?, ?> read(InputStream yaml) {
        Object read = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        if (!(read instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        return map;
    }

    /** A list of names, or one name on its own. */
    private static List<String> names(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return List.of(String.valueOf(value));
    }

    /** Each key with its own map of settings (empty when it has none). */
    private static Map<String, Map<String, Object>> entries(Object value) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, settings) -> {
                Map<String, Object> each = new LinkedHashMap<>();
                if (settings instanceof Map<?, ?> m) m.forEach((k, v) -> each.put(String.valueOf(k), v));
                out.put(String.valueOf(key), each);
            });
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its settings (usage, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Permission name to its settings (default, description, ...). */
    public Map<String, Map<String, Object>> getPermissions() {
        // Bukkit's getPermissions gives a List of Permission objects, not this map of raw
        // settings.
        return permissions;
    }
}
