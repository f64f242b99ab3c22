/*
 * Stand-in for Bukkit's JavaPlugin: a plug-in's description, data folder, resources, logger and
 * commands, which the stand-in server hands it through setup before enabling it.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private static final Formatter TEXT = new SimpleFormatter();

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Function<String, URL> resources;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private volatile boolean enabled;

    /**
     * For the stand-in server only, before the plug-in is enabled. resources finds a file of the
     * plug-in's own jar or folder by name (null when it has none).
     */
    public final void setup(Server server, PluginDescriptionFile description, File dataFolder,
            Function<String, URL> resources) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
        String name = description.getName();
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // System.out is looked up each time, because tests swap it.
                System.out.println("[" + name + "] " + TEXT.formatMessage(record));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        description.getCommands().keySet().forEach(command -> commands.put(command, new PluginCommand(command, this)));
    }

    /** For the stand-in server only: set before onEnable and before onDisable, as in Bukkit. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** A command the plugin.yml names; null for any other. */
    public final PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** A file of the plug-in's jar, or null when it has none. */
    public final InputStream getResource(String name) {
        URL url = resources.apply(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false); // so a jar is not held open or read stale
            return connection.getInputStream();
        } catch (IOException missing) {
            return null;
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public final void saveDefaultConfig() {
        Path to = dataFolder.toPath().resolve("config.yml");
        if (Files.exists(to)) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            Files.createDirectories(to.getParent());
            Files.copy(in, to);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
