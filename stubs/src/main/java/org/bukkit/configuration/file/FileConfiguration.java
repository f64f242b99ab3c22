/* Stand-in for Bukkit's FileConfiguration: the root section of a file, with its options. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {

    protected FileConfiguration() {
        super(new ConfigurationOptions());
    }

    public ConfigurationOptions options() {
        return options;
    }
}
