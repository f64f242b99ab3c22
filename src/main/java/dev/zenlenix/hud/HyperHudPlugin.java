/*
 * Runs the HUD plugin on the server. On enable it checks for the boss-bar API and a compatible
 * HyperBench, reads config.yml into Content.Settings and HudManager.Options, loads the data folder
 * into a HudManager, and starts two repeating tasks: one calls manager.update and the other polls
 * BenchLink. Join, quit and resource-pack events are passed on to the manager. The manager is the
 * shared state that the script syntax, the character guard and the tasks read through fields.
 * Reload reads config on the calling thread, loads content off the server thread and swaps it in
 * on the server thread. stop undoes start and also rolls back a start that failed.
 */
package dev.zenlenix.hud;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.hud.hud.Content;
import dev.zenlenix.hud.hud.HudManager;
import dev.zenlenix.hud.pack.BossBars;
import dev.zenlenix.hud.script.HudSyntax;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * HyperHud: loads pictures, HUDs and popups from the data folder, shows them to players
 * and has HyperBench build the resource pack for them.
 */
public final class HyperHudPlugin extends JavaPlugin implements Listener {

    /** Written once on a fresh folder; {@code fonts/} is made empty beside them. */
    private static final List<String> EXAMPLES = List.of(
            "images.yml", "images/coin.png", "images/heart.png", "images/heart_half.png",
            "images/heart_empty.png", "images/mana_back.png", "images/mana_fill.png",
            "images/levelup.png", "images/menu/shop.png",
            "huds/example.yml", "huds/loading.yml", "popups/levelup.yml");

    /**
     * Null until start succeeds and null again after stop. It is read by the suppliers handed to
     * HudSyntax and CharacterGuard and by the asynchronous reload path, hence volatile.
     */
    private volatile HudManager manager;

    /** Why the plugin went off, or {@code null} while it runs. */
    private volatile String off;

    /** Set by {@code config.yml}'s strip-characters. */
    private volatile boolean stripping = true;
    /**
     * Created at the end of start, so it stays null when start never got that far; onEnabled and
     * onStatus check it for null first.
     */
    private BenchLink link;
    private BukkitTask poller;

    /**
     * The task that calls manager.update; period remembers the interval it was scheduled with, so
     * startTicker can keep it when the interval has not changed.
     */
    private BukkitTask ticker;
    private int period;

    /** Only one reload runs at a time. */
    private volatile boolean reloading;

    /** Whether {@link #onJoin} has already put that warning out. */
    private boolean toldNotSent;

    /** The event's {@code getID()} where the server has it, otherwise {@code null}. */
    private Method getIdMethod;

    @Override
    public void onEnable() {
        // Clears any earlier registration before registering again. The suppliers read manager and
        // off each time they are called, so the syntax always sees the current values.
        ZenleNixAPI.unregister("HyperHud");
        HudSyntax.register(() -> manager, () -> off);
        // Commands go up before anything can fail, so /hyperhud always answers.
        HyperHudCommand command = new HyperHudCommand(this);
        getCommand("hyperhud").setExecutor(command);
        getCommand("hyperhud").setTabCompleter(command);
        // Reset so that a reason, a reload flag or the warning told to the manager before, left
        // from an earlier enable, does not carry over.
        off = null;
        reloading = false;
        toldNotSent = false;
        String why = missing();
        if (why != null) {
            off(why);
            return;
        }
        try {
            start();
        } catch (RuntimeException | LinkageError | StackOverflowError | OutOfMemoryError e) {
            stop(); // undo whatever start got through before failing
            off("HyperHud could not start (" + e + ")");
            return;
        }
        // Registered only after a successful start; on a failed start, stop has already called
        // unregisterAll for this plugin.
        getServer().getPluginManager().registerEvents(command, this);
        getLogger().info("HyperHud " + getDescription().getVersion()
                + " enabled: " + describe(manager.content()) + ".");
    }

    /** Refuses to start: a console line and a reason to repeat later. */
    private void off(String why) {
        off = why;
        getLogger().severe(why + ". HyperHud is off.");
    }

    /** Why HyperHud is off, or {@code null} when it runs. */
    String off() { return off; }

    /**
     * Why this server can't run HyperHud; {@code null} when it can. It needs the Paper
     * boss-bar API and a HyperBench that is new enough.
     */
    private String missing() {
        try {
            // Probed by reflection: without the Adventure boss-bar method, either the method or
            // the BossBar class itself is missing, and both cases are caught below.
            Player.class.getMethod("showBossBar", BossBar.class);
        } catch (NoSuchMethodException | NoClassDefFoundError e) {
            return "HyperHud needs a Paper server (1.19.4 or newer); this server can't show HUDs";
        }
        return bench(getServer().getPluginManager().getPlugin("HyperBench"));
    }

    /** Why this HyperBench cannot run HyperHud, or {@code null} when it can. */
    static String bench(Plugin bench) {
        // A HyperBench that is installed but disabled counts as not running.
        if (bench == null || !bench.isEnabled()) {
            return "HyperHud needs HyperBench 1.4.0 or newer, and it is not running";
        }
        // Uses HyperBench's own class loader, because its API classes are resolved through it; the
        // version string only goes into the message.
        return lacking(bench.getClass().getClassLoader(), bench.getDescription().getVersion());
    }

    /**
     * Whether the given loader sees HyperBench's API classes: a missing class surfaces as
     * {@link ClassNotFoundException}, a broken one as {@link LinkageError}, and both mean
     * this HyperBench is too old.
     */
    static String lacking(ClassLoader of, String version) {
        try {
            // Passing false loads the class without running its static initialisers, so the check
            // has no side effects on HyperBench.
            Class.forName("dev.zenlenix.bench.api.HyperBenchApi", false, of);
            Class.forName("dev.zenlenix.bench.api.PackBuiltEvent", false, of);
            return null;
        } catch (ClassNotFoundException | LinkageError e) {
            return "HyperHud needs HyperBench 1.4.0 or newer, not " + version;
        }
    }

    /**
     * The order matters: config is read before Settings and Options are built from it, and the
     * manager exists before the listeners, the guard and the online players that use it. The
     * ticker and the poller start last.
     */
    private void start() {
        try {
            // Looked up once per start; onStatus uses it to match answers to HyperBench's pack and
            // skips the matching where the method is absent.
            getIdMethod = PlayerResourcePackStatusEvent.class.getMethod("getID");
        } catch (NoSuchMethodException e) {
            getIdMethod = null;
        }
        saveDefaultConfig();
        examples();
        List<String> notes = new ArrayList<>();
        // All problems go into notes and are logged together once Content.load has added its own.
        readConfig(notes::add);
        HudManager.Options options = options(notes::add);

        // Players already online, or no waiting for the pack, leave the pack state unknown.
        boolean unknown = !options.waitForPack() || !Bukkit.getOnlinePlayers().isEmpty();
        // A Past with no earlier content is the first-load case; reload passes manager.past
        // instead.
        Content content = Content.load(getDataFolder().toPath(), settings(notes::add),
                new Content.Past(null, List.of(), unknown), notes::add);
        notes.forEach(getLogger()::warning);
        manager = new HudManager(content, options, getLogger()::warning);

        getServer().getPluginManager().registerEvents(this, this);
        // The guard gets a supplier, so it sees the current content after each reload, and null
        // when strip-characters is off or the manager is gone. The manager is read once, as stop
        // may clear it between two reads on the chat thread.
        getServer().getPluginManager().registerEvents(new CharacterGuard(() -> {
            HudManager now = manager;
            return stripping && now != null ? now.content() : null;
        }), this);
        // Players who are already online fire no join event, so each of them is handed to the
        // manager here.
        for (Player p : Bukkit.getOnlinePlayers()) {
            manager.find(p);
        }
        startTicker();

        link = new BenchLink(this, manager);
        // Polls every tick, starting one tick after start; the lambda reads link when it runs.
        poller = Bukkit.getScheduler().runTaskTimer(this, () -> link.poll(), 1L, 1L);
    }

    /**
     * Each step checks for what start may not have reached, so this method serves onDisable as
     * well as a start that threw halfway through.
     */
    private void stop() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        if (poller != null) {
            poller.cancel();
            poller = null;
        }
        // The field is cleared before close, so the suppliers and a reload that finishes later see
        // null rather than a closing manager; reloaded returns early on that null.
        HudManager m = manager;
        manager = null;
        if (m != null) {
            m.close();
        }
        HandlerList.unregisterAll(this);
        HyperHudCommand.closePreviews();
    }

    @Override
    public void onDisable() {
        ZenleNixAPI.unregister("HyperHud");
        stop();
    }

    /** HyperBench can be enabled after this plugin; register with it then. */
    @EventHandler
    public void onEnabled(PluginEnableEvent e) {
        // A null link means start did not finish. The plugin must pass the same check as at
        // enable, and link.available decides whether registering goes ahead.
        if (e.getPlugin().getName().equals("HyperBench")
                && link != null && bench(e.getPlugin()) == null && link.available()) {
            link.register();
        }
    }

    public HudManager manager() {
        return manager;
    }

    /**
     * For example, 1 image, 3 HUDs and no popups give "1 picture, 3 HUDs, 0 popups".
     */
    public static String describe(Content c) {
        return plural(c.images().size(), "picture") + ", " + plural(c.huds().size(), "HUD")
                + ", " + plural(c.popups().size(), "popup");
    }

    private static String plural(int n, String what) {
        // The s is added for every count but 1, so 0 and 2 both give "pictures".
        return n + " " + what + (n == 1 ? "" : "s");
    }

    private void startTicker() {
        int every = manager.options().updateTicks();
        // Keeps the running task when the interval is the same, so a reload that leaves
        // update-ticks alone does not reschedule. On the first call ticker is null, so a task is
        // always made.
        if (ticker != null && every == period) {
            return;
        }
        if (ticker != null) {
            ticker.cancel();
        }
        period = every;
        // With update-ticks 4, the first update runs 4 ticks after scheduling and then every 4
        // ticks.
        ticker = Bukkit.getScheduler().runTaskTimer(this, () -> manager.update(), every, every);
    }

    /**
     * Re-reads everything. The content files are read off the server thread; the result
     * is handed back to the server thread, where the manager is swapped and the caller
     * is answered.
     */
    void reload(Consumer<String> done) {
        // The flag is checked and set on the calling thread; only reloaded, or a failure to
        // schedule it, clears it.
        if (reloading) {
            done.accept("HyperHud is reloading already.");
            return;
        }
        reloading = true;
        List<String> notes = new ArrayList<>();
        try {
            Path folder = getDataFolder().toPath();
            saveDefaultConfig();
            // Config, Settings and Options are built here on the calling thread; only Content.load
            // runs off the server thread.
            readConfig(notes::add);
            Content.Settings settings = settings(notes::add);
            HudManager.Options options = options(notes::add);
            // Taken from the live manager now, before the async task starts.
            Content.Past past = manager.past(options.waitForPack());
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                // Attempt turns any Throwable into a message, so the server-thread step still runs
                // and clears the flag.
                Attempt<Content> read = Attempt.at(
                        () -> Content.load(folder, settings, past, notes::add));
                try {
                    // notes is filled by the async load and read by reloaded only after this
                    // hand-off.
                    Bukkit.getScheduler().runTask(this,
                            () -> reloaded(read.value(), options, notes, read.failed(), done));
                } catch (RuntimeException e) {
                    // the task could not be scheduled, so nothing else will clear the flag
                    reloading = false;
                }
            });
        } catch (Throwable e) {
            reloading = false; // the async branch never ran, so nothing else will clear it
            done.accept("HyperHud could not reload (" + e + "); everything stays as it was.");
        }
    }

    /** Runs on the server thread with what the reload read. */
    private void reloaded(Content fresh, HudManager.Options options,
            List<String> notes, String why, Consumer<String> done) {
        // Cleared first, so every path below, including the early returns, leaves reload available
        // again.
        reloading = false;
        if (manager == null) {
            // The plugin was disabled mid-reload; there is nothing left to swap into.
            return;
        }
        notes.forEach(getLogger()::warning);
        if (fresh == null) {
            done.accept("HyperHud could not read its files (" + why + "); everything stays as it was.");
            return;
        }
        // Only a changed digest asks for a new pack; with an unchanged digest the manager still
        // takes the new content and options, but the pack is kept.
        boolean changed = !fresh.digest().equals(manager.content().digest());
        manager.reload(fresh, options);
        startTicker(); // the update interval may have moved with the config
        // Is true without calling rebuild when nothing changed; otherwise it is rebuild's answer.
        boolean asked = !changed || link.rebuild();
        done.accept("HyperHud reloaded: " + describe(fresh) + "."
                + (!changed ? " The resource pack stays as it is."
                        : asked
                                ? " The resource pack is built again."
                                : " HyperBench is not running, so players do not get the new resource pack.")
                + (notes.isEmpty() ? "" : " "
                        + plural(notes.size(), "problem") + ", see the console."));
    }

    /** A result, or the reason there is none. */
    record Attempt<T>(T value, String failed) {
        /**
         * Catches everything, including errors, so the result always carries either a value or a
         * reason.
         */
        static <T> Attempt<T> at(Supplier<T> what) {
            try {
                return new Attempt<>(what.get(), null);
            } catch (Throwable e) {
                return new Attempt<>(null, String.valueOf(e));
            }
        }
    }

    /**
     * Copies the sample content into a folder that has neither {@code images/} nor
     * {@code huds/}, and makes an empty {@code fonts/}. Stops at the first file that
     * can't be written.
     */
    private void examples() {
        Path folder = getDataFolder().toPath();
        // Either folder existing counts as set up, so deleting just one of them does not bring the
        // samples back.
        if (Files.exists(folder.resolve("images")) || Files.exists(folder.resolve("huds"))) {
            return;
        }
        for (String name : EXAMPLES) {
            // A missing resource or a file that already exists surfaces as an exception, which
            // ends the copying with one warning; files written before it stay.
            try (InputStream in = getResource("examples/" + name)) {
                Path to = folder.resolve(name);
                Files.createDirectories(to.getParent());
                Files.copy(in, to);
            } catch (IOException | RuntimeException e) {
                getLogger().warning("The example " + name + " can't be written (" + e.getMessage() + ")");
                return;
            }
        }
        try {
            // Reached only when every sample was written.
            Files.createDirectories(folder.resolve("fonts"));
        } catch (IOException ignored) {
        }
    }

    // --- config.yml ---------------------------------------------------------

    /** The last config.yml that could be read. */
    private FileConfiguration config = new YamlConfiguration();

    /** Reads config.yml; if it can't be read, the settings before stay. */
    private void readConfig(Consumer<String> log) {
        try {
            YamlConfiguration read = new YamlConfiguration();
            // Read by hand rather than through getConfig, so that a broken file keeps the last
            // good config instead of replacing it.
            read.loadFromString(Files.readString(getDataFolder().toPath().resolve("config.yml"),
                    StandardCharsets.UTF_8));
            config = read;
        } catch (IOException | InvalidConfigurationException e) {
            // Folds a multi-line parser message into one line, so the note fits the single
            // sentence it is logged in.
            String why = String.valueOf(e.getMessage()).strip().replaceAll("\\s*\\R\\s*", " ");
            log.accept("config.yml can't be read (" + why + "); the settings before are used.");
        }
    }

    private Content.Settings settings(Consumer<String> log) {
        FileConfiguration c = config;
        int first = 0xE400;
        String written = String.valueOf(c.get("first-character", "E400")).trim();
        try {
            int n = Integer.parseInt(written, 16);
            // Hexadecimal from E000 to F000 inclusive, inside the Unicode private-use area. For
            // example, "E800" gives 0xE800, while "D000" or "zz" log a note and keep E400.
            if (n < 0xE000 || n > 0xF000) {
                throw new NumberFormatException();
            }
            first = n;
        } catch (NumberFormatException e) {
            log.accept("config.yml: first-character must be E000 to F000, not '" + written + "'; "
                    + "E400 is used.");
        }
        // Set here as a side effect, so strip-characters follows every reload along with the
        // settings.
        stripping = c.getBoolean("strip-characters", true);
        // The third value is true on an older server or when clients of other versions may join.
        return new Content.Settings(first, colour(log), old(Bukkit.getBukkitVersion()) || versionsMixed());
    }

    /** The boss-bar colour, one of {@link BossBars#COLOURS}; yellow otherwise. */
    private String colour(Consumer<String> log) {
        // Normalised first, so " Red " becomes "red" before the lookup.
        String colour = config.getString("boss-bar.colour", "yellow")
                .trim().toLowerCase(Locale.ROOT);
        if (BossBars.COLOURS.contains(colour)) {
            return colour;
        }
        log.accept("config.yml: boss-bar.colour must be one of " + String.join(", ", BossBars.COLOURS)
                + ", not '" + colour + "'; yellow is used.");
        return "yellow";
    }

    /** Whether a Via plugin is installed, so clients of other versions may join. */
    private static boolean versionsMixed() {
        for (String name : List.of("ViaVersion", "ViaBackwards", "ViaRewind")) {
            if (Bukkit.getPluginManager().getPlugin(name) != null) {
                return true;
            }
        }
        return false;
    }

    /** Whether the Bukkit version is a 1.x older than 1.20.2. */
    static boolean old(String bukkitVersion) {
        // For example, "1.20.1-R0.1-SNAPSHOT" gives minor 20 and patch 1, so it is old; "1.20"
        // takes patch 0 and is old too; "1.21.4" is not. A major version other than 1, or no
        // match, gives false.
        Matcher m = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(bukkitVersion);
        if (m.find() && Integer.parseInt(m.group(1)) == 1) {
            int minor = Integer.parseInt(m.group(2));
            int patch = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            return minor < 20 || minor == 20 && patch < 2;
        }
        return false;
    }

    private HudManager.Options options(Consumer<String> log) {
        FileConfiguration c = config;
        String without = c.getString("without-pack", "hide").trim().toLowerCase(Locale.ROOT);
        // A bad value is only logged; it still gives hide, because text is chosen only by the
        // exact word "text".
        if (!without.equals("hide") && !without.equals("text")) {
            log.accept("config.yml: without-pack must be hide or text, not '" + without
                    + "'; hide is used.");
        }
        return new HudManager.Options(
                number(c, "update-ticks", 4, 1, 100, log),
                c.getBoolean("wait-for-pack", true),
                without.equals("text"),
                number(c, "action-bar.resend-ticks", 30, 10, 40, log),
                number(c, "action-bar.give-way-ticks", 50, 0, 1200, log),
                number(c, "popups.most-waiting", 10, 1, 1000, log));
    }

    private static int number(FileConfiguration c, String key, int otherwise,
            int least, int most, Consumer<String> log) {
        // Only a YAML integer in range counts: 4.0 or a quoted "4" is rejected, and update-ticks 0
        // logs a note and gives 4.
        Object v = c.get(key, otherwise);
        if (v instanceof Integer n && n >= least && n <= most) {
            return n;
        }
        log.accept("config.yml: " + key + " must be a whole number from " + least + " to " + most
                + ", not '" + v + "'; " + otherwise + " is used.");
        return otherwise;
    }

    // --- joins ---------------------------------------------------------------

    /**
     * Hands the player to the manager. When waiting for the pack, warns once if
     * HyperBench did not send a player its pack.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // A joining player has not loaded the pack yet.
        manager.join(p, false);
        if (toldNotSent || !manager.options().waitForPack()) {
            return;
        }
        // Checked 400 ticks later rather than at once, so the pack has time to be sent.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Everything is checked again, because in the meantime the player may have left, the
            // plugin may have stopped or the warning may already have been given.
            if (toldNotSent || !p.isOnline() || manager == null
                    || !manager.waits(p) || !link.notSent(p)) {
                return;
            }
            toldNotSent = true;
            // Called together with the one-time warning, once, when a waiting player was not sent
            // the pack.
            manager.elsewhere();
            getLogger().warning("HyperBench did not send " + p.getName()
                    + " its pack, so HUDs are not shown. If players get the pack in another"
                    + " way, set wait-for-pack to false in config.yml.");
        }, 400L); // twenty seconds
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        manager.quit(e.getPlayer());
    }

    /**
     * A player's answer to the resource pack. Where the event carries a pack id, only
     * answers to HyperBench's pack count.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onStatus(PlayerResourcePackStatusEvent e) {
        if (manager == null || link == null) {
            return;
        }
        // Where the server gives the answer an id, it must equal the id of HyperBench's pack.
        // Objects.equals allows either side to be null, and a failed invoke drops the answer.
        if (getIdMethod != null) {
            try {
                if (link == null || !Objects.equals(link.packId(), getIdMethod.invoke(e))) {
                    return;
                }
            } catch (ReflectiveOperationException x) {
                return; // the id could not be read, so the answer is ignored
            }
        }
        // The link is polled before the manager hears the status.
        link.poll();
        // Matching on the name means no constant the running server lacks is ever referenced; an
        // unlisted status falls to default and changes nothing.
        switch (e.getStatus().name()) {
            case "ACCEPTED" -> manager.packAccepted(e.getPlayer());
            case "SUCCESSFULLY_LOADED" -> manager.packLoaded(e.getPlayer());
            case "DECLINED", "FAILED_DOWNLOAD", "INVALID_URL", "FAILED_RELOAD" ->
                    manager.packDeclined(e.getPlayer());
            case "DISCARDED" -> manager.packGone(e.getPlayer());
            default -> {
            }
        }
    }
}
