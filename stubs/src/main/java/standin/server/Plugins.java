/*
 * Stand-in for Paper's plug-in manager: loads the built-in stand-ins, the jars in plugins/ and
 * the plugin.yml files on the class path, enables them in depend order, fires events to their
 * @EventHandler methods and runs their commands.
 */
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class Plugins implements PluginManager {

    /** The stand-ins every server here has, enabled first and in this order. */
    private static final List<PluginDescriptionFile> BUILT_IN = List.of(
            new PluginDescriptionFile("HyperBench", "1.4.0", "dev.zenlenix.bench.HyperBenchPlugin"),
            new PluginDescriptionFile("ZenleNix", "1.0.0", "dev.zenlenix.runtime.ZenleNixPlugin"),
            new PluginDescriptionFile("Vault", "1.7.3", "net.milkbowl.vault.VaultPlugin"));

    private final Host host;
    private final Map<String, JavaPlugin> byName = new ConcurrentHashMap<>();
    /** In the order they were enabled, so that stop disables them the other way round. */
    private final List<JavaPlugin> enabled = new ArrayList<>();
    /** Command names, in lower case. */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** Permissions whose plugin.yml default is true, in lower case. */
    private final Set<String> everyone = ConcurrentHashMap.newKeySet();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    Plugins(Host host) {
        this.host = host;
    }

    void start() throws IOException {
        ClassLoader server = Plugins.class.getClassLoader();
        for (PluginDescriptionFile builtIn : BUILT_IN) {
            try {
                Class.forName(builtIn.getMain(), false, server);
            } catch (ClassNotFoundException e) {
                Host.say("The stand-in " + builtIn.getName() + " is missing (no class " + builtIn.getMain() + "); skipped.");
                continue;
            }
            JavaPlugin plugin = load(builtIn, server, name -> null, "the server");
            if (plugin != null) enable(plugin);
        }
        List<JavaPlugin> waiting = new ArrayList<>();
        Path folder = host.folder.resolve("plugins");
        Files.createDirectories(folder);
        List<Path> jars;
        try (Stream<Path> all = Files.list(folder)) {
            jars = all.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, server);
            loaders.add(loader);
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) Host.say(jar.getFileName() + " has no plugin.yml; skipped.");
            else waiting.add(load(yml, loader, loader::findResource));
        }
        // For tests: plug-ins on the server's own class path, their files beside their plugin.yml.
        for (URL yml : Collections.list(server.getResources("plugin.yml"))) {
            URL base = new URL(yml, ".");
            waiting.add(load(yml, server, name -> relative(base, name)));
        }
        waiting.removeIf(p -> p == null);
        enableInOrder(waiting);
    }

    private static URL relative(URL base, String name) {
        try {
            return new URL(base, name);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private JavaPlugin load(URL yml, ClassLoader loader, Function<String, URL> resources) {
        try {
            URLConnection connection = yml.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                return load(new PluginDescriptionFile(in), loader, resources, yml.toString());
            }
        } catch (IOException | RuntimeException e) {
            Host.report("Could not read " + yml, e);
            return null;
        }
    }

    /** Makes the plug-in and learns its commands and permissions; null when it can't be made. */
    private JavaPlugin load(PluginDescriptionFile description, ClassLoader loader,
            Function<String, URL> resources, String from) {
        String name = description.getName();
        if (byName.containsKey(name)) {
            Host.say(name + " is loaded already; the one from " + from + " is skipped.");
            return null;
        }
        JavaPlugin plugin;
        try {
            plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Host.report("Could not load " + name + " from " + from, e);
            return null;
        }
        plugin.setup(host, description, host.folder.resolve("plugins").resolve(name).toFile(), resources);
        byName.put(name, plugin);
        // Only the command names are registered, lower-cased, and the first plug-in keeps a shared
        // name; Bukkit also registers aliases and a pluginname:command fallback.
        description.getCommands().keySet().forEach(command ->
                commands.putIfAbsent(command.toLowerCase(Locale.ROOT), plugin.getCommand(command)));
        // Only a default of true is recorded; Bukkit also reads the op, not op and false defaults
        // and child permissions.
        description.getPermissions().forEach((permission, settings) -> {
            if ("true".equals(String.valueOf(settings.get("default")))) everyone.add(permission.toLowerCase(Locale.ROOT));
        });
        return plugin;
    }

    /**
     * Each plug-in after those among the waiting that it depends on, softly or not; in a cycle
     * the first loaded goes first. One whose depend is not loaded at all stays disabled.
     */
    private void enableInOrder(List<JavaPlugin> waiting) {
        while (!waiting.isEmpty()) {
            List<String> names = waiting.stream().map(Plugin::getName).toList();
            // Bukkit refuses a cycle of hard depends as circular rather than taking the first
            // loaded.
            JavaPlugin next = waiting.stream().filter(p -> Stream.concat(p.getDescription().getDepend().stream(),
                            p.getDescription().getSoftDepend().stream())
                    .noneMatch(n -> !n.equals(p.getName()) && names.contains(n))).findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            // Unlike Bukkit, which does not load a plug-in whose hard depend is missing, this one
            // is already made and stays in byName, so getPlugin returns it, disabled.
            List<String> missing = next.getDescription().getDepend().stream().filter(n -> !byName.containsKey(n)).toList();
            if (missing.isEmpty()) enable(next);
            else Host.say(next.getName() + " needs " + String.join(", ", missing) + ", which is not there; it stays disabled.");
        }
    }

    JavaPlugin plugin(String name) {
        return byName.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Runs onEnable; a plug-in that throws there is printed and left disabled. */
    void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            Host.report(plugin.getName() + " could not be enabled", e);
            plugin.setEnabled(false);
            forget(plugin);
            return;
        }
        enabled.add(plugin);
        Host.say("Enabled " + plugin.getName() + " " + plugin.getDescription().getVersion() + ".");
        callEvent(new PluginEnableEvent(plugin));
    }

    void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            Host.report(plugin.getName() + " failed while disabling", e);
        }
        forget(plugin);
        enabled.remove(plugin);
        Host.say("Disabled " + plugin.getName() + ".");
        callEvent(new PluginDisableEvent(plugin));
    }

    /** What a plug-in leaves behind: tasks, listeners and services. */
    private void forget(Plugin plugin) {
        host.scheduler.drop(plugin);
        HandlerList.unregisterAll(plugin);
        host.services.unregisterAll(plugin);
    }

    void stop() {
        List<JavaPlugin> last = new ArrayList<>(enabled);
        Collections.reverse(last);
        last.forEach(this::disable);
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing is left to read from it anyway
            }
        }
    }

    boolean everyone(String permission) {
        return everyone.contains(permission.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin getPlugin(String name) {
        return byName.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled and can't register listeners");
        // Only public methods are scanned; Bukkit also reads the listener's own declared methods,
        // private ones included.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler options = method.getAnnotation(EventHandler.class);
            if (options == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true); // public methods of classes that are not
            HandlerList.handlers().add(new HandlerList.Handler(plugin, listener, method, options));
        }
    }

    /** Handlers from LOWEST to MONITOR, in the order registered within a priority. */
    @Override
    public void callEvent(Event event) {
        // All events share one handler list, and isInstance lets a handler of any supertype
        // receive the event; Bukkit keeps a list per event class and also refuses an asynchronous
        // event on the main thread and a synchronous one off it.
        List<HandlerList.Handler> handlers = new ArrayList<>(HandlerList.handlers());
        handlers.sort(Comparator.comparing(h -> h.options().priority()));
        for (HandlerList.Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.options().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                Host.report("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(),
                        e instanceof InvocationTargetException thrown ? thrown.getCause() : e);
            }
        }
    }

    /** Runs a command line (without "/") as the sender. */
    void run(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            Host.say("Unknown command: " + words[0]);
        } else if (!command.getPlugin().isEnabled()) {
            Host.say(words[0] + " belongs to " + command.getPlugin().getName() + ", which is disabled.");
        } else if (command.getExecutor() != null) {
            try {
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            } catch (RuntimeException | LinkageError e) {
                Host.report(words[0] + " failed", e);
            }
        }
    }

    /**
     * The suggestions for the last word of a command line; the command names when there is only
     * one word, and the online players' names when the command has no completer.
     */
    List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        String last = words[words.length - 1].toLowerCase(Locale.ROOT);
        if (words.length == 1) {
            return commands.keySet().stream().filter(c -> c.startsWith(last)).sorted().toList();
        }
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.getPlugin().isEnabled()) return List.of();
        CommandExecutor executor = command.getExecutor();
        TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
                : executor instanceof TabCompleter t ? t : null;
        List<String> out = completer == null ? null
                : completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (out != null) return out;
        return host.online.stream().map(StandinPlayer::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
