/* Stand-in for Bukkit's YamlConfiguration, read with SnakeYAML. */
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object read;
        try {
            // Comments and the header are not kept here, unlike Bukkit, which reads them too.
            read = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        // An empty file is an empty configuration.
        if (read != null && !(read instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        fill(read == null ? Map.of() : (Map<?, ?>) read);
    }
}
