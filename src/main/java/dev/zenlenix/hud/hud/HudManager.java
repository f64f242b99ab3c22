/*
 * Keeps a Viewer per online player and redraws that player's boss bar, action bar and title popups
 * from it. join, find, poll, packAccepted, packLoaded, packDeclined, packGone and packUnchanged
 * move a viewer between the WAITING, LOADED and DECLINED pack states and pick which Content he
 * draws with. past gathers the HUD id maps of every content any client may still hold. update
 * advances the shared tick and, for each viewer, expires timed HUDs and progress, then either
 * steps popup queues and draws both bars or sends fallback text. Bars are resent only when the
 * list of element states changes.
 */
package dev.zenlenix.hud.hud;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.hud.layout.Components;
import dev.zenlenix.hud.layout.Line;
import dev.zenlenix.hud.layout.Look;
import dev.zenlenix.hud.pack.Fonts;
import dev.zenlenix.lang.Colors;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;

/**
 * Tracks, per player, which HUDs, progress bars and popups are shown, and draws them.
 */
public final class HudManager {
    /** Event fired when the timed progress of a HUD ends; the value is the HUD. */
    public static final String PROGRESS_END = "progress end";

    /**
     * The options that decide how things show.
     *
     * @param updateTicks ticks between two updates
     * @param waitForPack whether a player sees HUDs only after loading the pack
     * @param fallbackText whether a player who declined the pack sees HUDs as text in the action bar
     * @param resendTicks how often the action bar is sent again
     * @param giveWayTicks how long a HUD in the action bar steps aside for an action bar of others;
     *        0 turns that off
     * @param mostPopups how many popups may wait in a queue
     */
    public record Options(int updateTicks, boolean waitForPack, boolean fallbackText,
                          int resendTicks, int giveWayTicks, int mostPopups) {
    }

    /**
     * Keyed by player UUID; the public setters go through viewer(), so for an unregistered player
     * they write into a throwaway Viewer and have no effect.
     */
    private final Map<UUID, Viewer> viewers = new HashMap<>();
    private final Builtins builtins = new Builtins();
    private final Consumer<String> log;
    /**
     * The content used for new joiners, value lookups and fallback text; a loaded viewer keeps
     * drawing with his own v.content until use switches him.
     */
    private volatile Content content;
    private Options options;
    /**
     * Advances by updateTicks on each update, not by one; all expiry times are on this scale, so
     * show(p, h, 40) at tick 0 with updateTicks 5 is removed on the eighth update.
     */
    private long tick;
    /** Flips to false once action bars can't be watched on this server, so that is told once. */
    private boolean watching = true;
    /** How many contents a viewer may hold before the older ones are dropped. */
    private static final int MOST_KEPT = 3;
    /** Content of the last built pack, or null. */
    private Content built;

    public HudManager(Content content, Options options, Consumer<String> log) {
        this.content = content;
        this.options = options;
        this.log = log;
    }

    public Content content() {
        return content;
    }

    public Options options() {
        return options;
    }

    /** Registers a joining player; HUDs that show on join are shown at once. */
    public void join(Player p, boolean loaded) {
        Viewer v = new Viewer(p);
        // A second join for the same UUID replaces the earlier Viewer and everything it held.
        viewers.put(p.getUniqueId(), v);
        // Without waitForPack every player counts as loaded at once and draws with the current
        // content.
        if (loaded || !options.waitForPack) {
            v.pack = Viewer.Pack.LOADED;
            use(v, content);
            v.unknown = !options.waitForPack; //without waiting for the pack, whether he has it is unknown
        }
        // Long.MAX_VALUE never falls to the tick, so these HUDs stay until hidden.
        for (Hud hud : content.huds().values())
            if (hud.showOnJoin()) v.huds.put(hud.name(), Long.MAX_VALUE);
        if (options.giveWayTicks > 0) watch(v); //to notice action bars of others
    }

    /**
     * Registers a player who is already online; whether he has the pack is unknown.
     */
    public void find(Player p) {
        // Joins as not loaded; when waiting for the pack the viewer stays WAITING but is marked
        // unknown, so packUnchanged can later move him to the built content.
        join(p, false);
        viewers.get(p.getUniqueId()).unknown = true;
    }

    private void watch(Viewer v) {
        // start is tried for every viewer, but the log line is written at most once per manager.
        if (!ActionBarWatch.start(v) && watching) {
            watching = false;
            log.accept("Action bars of others can't be noticed on this server; a HUD in the action bar overwrites them.");
        }
    }

    /** Switches the viewer to the given content. */
    private void use(Viewer v, Content c) {
        v.content = c;
        // may is reset to just the new content; callers that need unknown set it again afterwards.
        v.mayHold.clear();
        v.mayHold.add(c);
        v.unknown = false;
        if (v.bar != null) v.bar.color(colour(c));
        if (v.bars.now != null) {
            //a shown boss bar popup is looked up again in the new content
            Popup p = c.popups().get(v.bars.now.popup().name());
            // A popup that was deleted or moved to another anchor in the new content stops
            // showing.
            v.bars.now = p != null && p.anchor() == Anchor.BOSSBAR ? new Viewer.Showing(p, v.bars.now.text(), v.bars.now.stay()) : null;
        }
        // Nulling both states makes the next update redraw and resend even if the elements look
        // equal.
        v.barState = null;
        v.actionState = null;
    }

    private static BossBar.Color colour(Content c) {
        return BossBar.Color.NAMES.value(c.barColour());
    }

    /** Forgets the built pack. */
    public void benchGone() {
        built = null;
        builtSha = "";
    }

    private String builtSha = "";
    /** Whether the warning about a pack we did not send was logged. */
    private boolean toldElsewhere;
    /** Whether a pack we did not send was loaded; from then on all HUD ids are kept. */
    private boolean elsewhere;

    public void packBuilt(String sha, Content from) {
        // newest swaps in the live content when digests match, so past does not count two objects
        // for the same content.
        built = newest(from);
        builtSha = sha;
    }

    /** The current content where it has the same digest as the given one, else the given one. */
    private Content newest(Content c) {
        // Compares digests rather than objects; a null argument is returned as is.
        return c != null && c.digest().equals(content.digest()) ? content : c;
    }

    /** Marks the built pack as pushed to every player it was sent to. */
    public void poll(Predicate<Player> sent) {
        if (built == null) return;
        for (Viewer v : viewers.values()) {
            // Skips viewers already pushed this digest and those the predicate says it was not
            // sent to.
            if (builtSha.equals(v.pushedSha) || !sent.test(v.player)) continue;
            v.pushedSha = builtSha;
            v.pushed = built;
            v.accepted = false; //only counts once accepted
            // A viewer without our loaded pack holds none of our contents, so only the built one
            // may be in use.
            if (v.pack != Viewer.Pack.LOADED) v.mayHold.clear();
            else if (v.mayHold.size() > MOST_KEPT) {
                //too many held: keep only the current one
                v.mayHold.clear();
                v.mayHold.add(v.content);
            }
            v.mayHold.add(built); //he may end up with the built one
        }
    }

    /** The player accepted the pushed pack. */
    public void packAccepted(Player p) {
        Viewer v = viewers.get(p.getUniqueId());
        if (v != null) v.accepted = true;
    }

    /** The HUD ids of every content that may still be in use. */
    public Content.Past past(boolean waitForPack) {
        Set<Content> all = new HashSet<>();
        all.add(content);
        if (built != null) all.add(built);
        // Unknown when either flag disables waiting or any viewer's pack state is unknown.
        boolean unknown = !options.waitForPack || !waitForPack;
        for (Viewer v : viewers.values()) {
            all.addAll(v.mayHold);
            unknown |= v.unknown;
        }
        List<Map<String, Integer>> held = new ArrayList<>();
        // Null entries are dropped before reading hudIds, which would fail on them.
        all.remove(null);
        all.forEach(c -> held.add(c.hudIds()));
        // elsewhere is passed on its own and also folded into the unknown flag.
        return new Content.Past(content, held, unknown || elsewhere, elsewhere);
    }

    /** A player left; what is drawn for him is cleared. */
    public void quit(Player p) {
        Viewer v = viewers.remove(p.getUniqueId());
        // The title is not cleared here, only the bars, since the player is leaving.
        builtins.forget(p.getUniqueId());
        if (v != null) clear(v);
    }

    /** Clears everything drawn for every viewer. */
    public void close() {
        for (Viewer v : viewers.values()) {
            // Unlike quit, close also stops action bar watching and clears a shown title while the
            // player is online.
            ActionBarWatch.stop(v);
            if (v.titles.now != null && v.player.isOnline()) v.player.clearTitle();
            clear(v);
        }
        viewers.clear();
    }

    /**
     * Sends an action bar of ours, counted so that ActionBarWatch does not take it for a foreign one.
     */
    private static void sendBar(Viewer v, Component bar) {
        // Counted only while watched, before the send, so the watch sees this bar as one of ours.
        if (v.watched) v.own.incrementAndGet();
        v.player.sendActionBar(bar);
    }

    /** Removes what is drawn; nothing is sent to an offline player. */
    private static void clear(Viewer v) {
        if (v.barShown) {
            // The BossBar object is hidden but kept, so a later draw reuses it.
            v.player.hideBossBar(v.bar);
            v.barShown = false;
        }
        if (v.action != null && v.player.isOnline()) sendBar(v, Component.empty());
        v.action = null;
        v.barState = null;
        v.actionState = null;
    }

    /**
     * The player loaded a resource pack. A pushed one counts only once accepted; one we did not send
     * makes it unknown which HUDs he has.
     */
    public void packLoaded(Player p) {
        Viewer v = viewers.get(p.getUniqueId());
        if (v == null) return;
        // A pushed pack that was not yet accepted changes nothing, and the viewer keeps waiting.
        if (v.pushed == null || v.accepted) {
            v.pack = Viewer.Pack.LOADED;
            // newest(v.pushed) rather than built, since built may have changed since this viewer's
            // push.
            use(v, v.pushed != null ? newest(v.pushed) : content);
            if (v.pushed == null) {
                //not ours: which HUD characters it has is unknown
                v.unknown = true;
                // elsewhere is never reset in this class, so once set it lasts for the manager's
                // life.
                elsewhere();
                // Logged for the first such player only.
                if (!toldElsewhere) {
                    toldElsewhere = true;
                    log.accept(v.player.getName() + " loaded a resource pack HyperBench did not send. While such a player is online, HUD characters "
                            + "are kept for good from now on (ids.yml says so), as nobody knows which of them that pack has; merge "
                            + "HyperBench's pack.zip into it again after each change.");
                }
            }
        }
    }

    /** Notes that a pack we did not send is in use. */
    public void elsewhere() {
        elsewhere = true;
    }

    public void packDeclined(Player p) {
        Viewer v = viewers.get(p.getUniqueId());
        // Ignored when not waiting for the pack, since then every player counts as loaded.
        if (v == null || !options.waitForPack) return;
        v.pack = Viewer.Pack.DECLINED;
        // A null content means nothing is drawn from it; update sends only fallback text for
        // DECLINED.
        v.content = null;
        v.mayHold.clear(); //the declining one wears nothing of ours any more
        v.unknown = false;
        // Queued and shown popups are dropped, and popup refuses new ones while declined.
        v.titles.clear();
        v.bars.clear();
        clear(v);
    }

    public void packGone(Player p) {
        Viewer v = viewers.get(p.getUniqueId());
        //a pushed pack counts only once it was accepted
        if (v == null || !options.waitForPack || v.pack != Viewer.Pack.LOADED
                || v.pushed != null && !v.accepted) return;
        // Back to WAITING, but the popup queues are kept, unlike in packDeclined.
        v.pack = Viewer.Pack.WAITING;
        v.content = null;
        clear(v);
    }

    /** Waiting players of unknown pack state who already have the built pack get its HUDs. */
    public void packUnchanged(Predicate<Player> has) {
        if (built == null) return;
        for (Viewer v : viewers.values())
            if (v.unknown && has.test(v.player) && v.pack == Viewer.Pack.WAITING) {
                v.pack = Viewer.Pack.LOADED;
                use(v, built);
            }
    }

    /** Switches to new content and options. */
    public void reload(Content fresh, Options how) {
        Content last = content;
        content = fresh;
        // Remaps built to the fresh object when digests match, before viewers are visited.
        built = built == null ? null : newest(built);
        //start or stop watching when giving way is turned on or off
        if (options.giveWayTicks <= 0 && how.giveWayTicks > 0) viewers.values().forEach(this::watch);
        else if (options.giveWayTicks > 0 && how.giveWayTicks <= 0) viewers.values().forEach(ActionBarWatch::stop);
        options = how;
        for (Viewer v : viewers.values()) {
            // Each pushed content is remapped the same way, so packLoaded later uses the live
            // object.
            if (v.pushed != null) v.pushed = newest(v.pushed);
            if (!how.waitForPack) {
                v.pack = Viewer.Pack.LOADED;
                use(v, fresh);
                v.unknown = true; //not waiting for the pack: whether he has it is unknown
            } else if (v.pack == Viewer.Pack.LOADED && v.content.digest().equals(fresh.digest())) {
                Set<Content> mayHold = new HashSet<>(v.mayHold);
                boolean unknown = v.unknown; // the same pack: what is known of it stays
                use(v, fresh);
                v.mayHold.addAll(mayHold);
                v.unknown = unknown;
            }
            //HUDs that newly show on join are shown
            for (Hud hud : fresh.huds().values()) {
                // Only HUDs whose showOnJoin turned on in this reload are shown; putIfAbsent keeps
                // an existing timed show, so a HUD shown for 40 ticks still expires.
                Hud was = last.huds().get(hud.name());
                if (hud.showOnJoin() && (was == null || !was.showOnJoin()))
                    v.huds.putIfAbsent(hud.name(), Long.MAX_VALUE);
            }
        }
    }

    /** Whether the player still waits for the pack. */
    public boolean waits(Player p) {
        Viewer v = viewers.get(p.getUniqueId());
        return v != null && v.pack == Viewer.Pack.WAITING;
    }

    private Viewer viewer(Player p) {
        Viewer v = viewers.get(p.getUniqueId());
        // A fresh Viewer that is not stored: getters on an unknown player read empty maps and
        // setters are lost.
        return v != null ? v : new Viewer(p);
    }

    // -- what a player watches -------------------------------------------------------------

    public void show(Player p, String hud, long ticks) {
        // ticks of zero or less show without end; at tick 100 with ticks 20 the HUD is removed on
        // the first update that reaches tick 120.
        viewer(p).huds.put(hud, ticks <= 0 ? Long.MAX_VALUE : tick + ticks);
    }

    public void hide(Player p, String hud) {
        Viewer v = viewer(p);
        v.huds.remove(hud);
        // Hiding a HUD also drops its progress, so no end event fires for it.
        v.progress.remove(hud);
    }

    public void hideAll(Player p) {
        Viewer v = viewer(p);
        v.huds.clear();
        v.progress.clear();
    }

    public boolean shown(Player p, String hud) {
        return viewer(p).huds.containsKey(hud);
    }

    public List<String> shown(Player p) {
        return new ArrayList<>(viewer(p).huds.keySet());
    }

    public void element(Player p, String hud, String element, boolean shown) {
        // Per HUD and element visibility, read by Viewer.shows while building a drawing.
        viewer(p).elements.computeIfAbsent(hud, k -> new HashMap<>()).put(element, shown);
    }

    // -- values and texts ------------------------------------------------------------------

    public void value(Player p, String name, Object value) {
        Viewer v = viewer(p);
        // A null value removes the setting, so lookups fall back to builtins and defaults.
        if (value == null) v.values.remove(name);
        else v.values.put(name, value);
    }

    /** The set value, else a builtin, else a default of a shown HUD, else a default of any HUD. */
    public Object value(Player p, String name) {
        Viewer v = viewer(p);
        Object set = v.values.get(name);
        if (set == null) set = builtins.get(p, name);
        // The loop goes on after a hit, but set is taken only while still null, so the first match
        // wins.
        for (String hud : v.huds.keySet()) { //shown HUDs first
            Hud h = content.huds().get(hud);
            if (set == null && h != null) set = h.defaults().get(name);
        }
        // Defaults of HUDs that are not shown are a last resort.
        for (Hud h : content.huds().values())
            if (set == null) set = h.defaults().get(name);
        return set;
    }

    public void text(Player p, String element, String text) {
        Viewer v = viewer(p);
        if (text == null) v.texts.remove(element);
        else v.texts.put(element, text);
    }

    public String text(Player p, String element) {
        return viewer(p).texts.get(element);
    }

    /** Progress that runs over the given ticks. */
    public void progress(Player p, String hud, long ticks, String text) {
        Viewer.Progress g = progress(p, hud, text);
        g.from = tick;
        // Ends at least one tick later: with ticks 0 at tick 100, until is 101 and the next update
        // ends it.
        g.until = tick + Math.max(1, ticks);
    }

    public void progress(Player p, String hud, double at, String text) {
        Viewer.Progress g = progress(p, hud, text);
        // until 0 marks fixed progress, which never ends by time; at is clamped, so 150 becomes
        // 100 and -5 becomes 0.
        g.until = 0;
        g.at = Math.max(0, Math.min(100, at));
    }

    private Viewer.Progress progress(Player p, String hud, String text) {
        Viewer v = viewer(p);
        Viewer.Progress g = v.progress.computeIfAbsent(hud, k -> new Viewer.Progress());
        // A null text keeps the earlier text, so updating only the value does not wipe it.
        if (text != null) g.text = text;
        // This overrides any timed show of the HUD, which then lasts until hidden.
        v.huds.put(hud, Long.MAX_VALUE); //progress shows its HUD
        return g;
    }

    public Double progress(Player p, String hud) {
        Viewer.Progress g = viewer(p).progress.get(hud);
        // Null when the HUD has no progress.
        return g == null ? null : g.value(tick);
    }

    /** Hides the progress and, if there was one, its HUD. */
    public void hideProgress(Player p, String hud) {
        Viewer v = viewer(p);
        // The HUD is hidden only if progress existed, so a HUD shown with show alone stays.
        if (v.progress.remove(hud) != null) v.huds.remove(hud);
    }

    // -- popups ----------------------------------------------------------------------------

    /** Queues a popup; a missing text shows as empty. */
    public void popup(Player p, Popup popup, String text, int ticks) {
        Viewer v = viewer(p);
        Viewer.Queue q = popup.anchor() == Anchor.TITLE ? v.titles : v.bars;
        // Declined players get no popups at all, not even queued ones.
        if (v.pack == Viewer.Pack.DECLINED) return;
        if (v.pack != Viewer.Pack.LOADED) q.waiting.clear(); //without the pack only the newest waits
        // With mostPopups 3 and three waiting, a fourth call is dropped; waiting popups are not
        // displaced.
        if (q.waiting.size() < options.mostPopups)
            q.waiting.add(new Viewer.Showing(popup, text == null ? "" : text, ticks > 0 ? ticks : popup.stay()));
    }

    /** A tint replaces any other tint and goes first in the queue. */
    public void tint(Player p, int colour, int strength, int ticks) {
        Viewer v = viewer(p);
        if (v.pack != Viewer.Pack.LOADED) return;
        // A nameless popup is a tint; an old tint showing or waiting is removed so at most one
        // exists.
        if (v.titles.now != null && v.titles.now.popup().name() == null) v.titles.now = null;
        v.titles.waiting.removeIf(s -> s.popup().name() == null);
        // Put first so next picks it on the coming update, even over a popup that is showing.
        v.titles.waiting.addFirst(new Viewer.Showing(new Popup(null, Anchor.TITLE, 5, ticks, 10, colour,
                strength, Map.of(), List.of()), "", ticks));
    }

    /**
     * @param waiting whether waiting popups are removed too, not only the one shown
     */
    public void hidePopup(Player p, String name, boolean waiting) {
        Viewer v = viewer(p);
        for (Viewer.Queue q : List.of(v.titles, v.bars)) {
            // A null name matches every popup.
            if (waiting) q.waiting.removeIf(s -> name == null || name.equals(s.popup().name()));
            if (q.now != null && (name == null || name.equals(q.now.popup().name()))) {
                q.now = null;
                // Only titles are cleared on the client; a boss bar popup vanishes on the next
                // draw because drawing no longer finds it.
                if (q == v.titles && p.isOnline()) p.clearTitle();
            }
        }
    }

    // -- the tick --------------------------------------------------------------------------

    public void update() {
        // The tick advances before drawing, so expiries equal to the new tick already apply this
        // update.
        tick += options.updateTicks;
        // Loops over a copy, so the viewers map may change while viewers are drawn.
        for (Viewer v : new ArrayList<>(viewers.values())) try {
            update(v);
        } catch (RuntimeException e) {
            //one broken view must not stop the others; each kind of failure is logged once
            if (failed.add(String.valueOf(e)))
                log.accept("A HUD of " + v.player.getName() + " can't be drawn (" + e + "); please report this.");
        }
    }

    /**
     * Holds exception strings, so failures with different messages are each logged once.
     */
    private final Set<String> failed = new HashSet<>();

    private void update(Viewer v) {
        // Shows with Long.MAX_VALUE never match.
        v.huds.values().removeIf(until -> until <= tick);
        //timed progress that ran out ends; its event fires after drawing
        List<String> ended = new ArrayList<>();
        // Collected before retainAll, so only timed progress whose time ran out is reported.
        v.progress.forEach((name, g) -> {
            if (g.until != 0 && g.until <= tick) ended.add(name);
        });
        // Progress whose HUD was hidden or expired is dropped quietly, without an end event.
        v.progress.keySet().retainAll(v.huds.keySet());
        // hideProgress also hides each ended HUD before drawing.
        for (String hud : ended) hideProgress(v.player, hud);
        // An action bar of others is noticed on the update it came by, whatever the pack state,
        // so giving way runs from then and not from when ours is next drawn.
        stepsAside(v);
        switch (v.pack) {
            case LOADED -> {
                next(v);
                bossBar(v);
                actionBar(v);
            }
            case DECLINED -> fallback(v);
            // WAITING viewers are not drawn, but their queues and timers keep going.
            default -> {
            }
        }
        // Fired after drawing, so the HUD is already gone when handlers run; the map is a mutable
        // copy.
        for (String hud : ended) ZenleNixAPI.fire(PROGRESS_END, hud, new HashMap<>(Map.of("progress", hud)), v.player.getUniqueId());
    }

    private Element.Beat beat() {
        return new Element.Beat(tick, options.updateTicks);
    }

    /** Ends popups whose time is up and shows the next waiting ones. */
    private void next(Viewer v) {
        for (Viewer.Queue q : List.of(v.titles, v.bars)) {
            // A popup's end time q.until is compared like HUD expiry, at or past the tick.
            if (q.now != null && q.until <= tick) q.now = null;
            //a waiting tint replaces whatever shows
            boolean tint = !q.waiting.isEmpty() && q.waiting.peek().popup().name() == null;
            // At most one waiting entry is taken per queue per update.
            if ((q.now == null || tint) && !q.waiting.isEmpty()) {
                Viewer.Showing s = q.waiting.poll();
                // Named popups are looked up again in the viewer's content, so edits made after
                // queueing apply; tints are used as queued.
                Popup popup = s.popup().name() == null ? s.popup() : v.content.popups().get(s.popup().name());
                // The stale entry is consumed, and the next waiting one waits one more update.
                if (popup == null || popup.anchor() != s.popup().anchor()) continue; //deleted or moved since
                q.now = new Viewer.Showing(popup, s.text(), s.stay());
                q.until = tick + q.now.ticks();
                // A title is sent once; a boss bar popup is instead drawn by bossBar on each
                // change.
                if (q == v.titles) title(v, q.now);
            }
        }
    }

    /** Shows a title popup: the tint as title, its elements as subtitle. */
    private void title(Viewer v, Viewer.Showing s) {
        Popup p = s.popup();
        Component above = Component.empty();
        // A negative tint draws no picture and leaves the title empty.
        if (p.tint() >= 0) {
            Line line = new Line();
            line.picture(v.content.tints().get(p.strength()), -512, Look.plain(Fonts.HUD, p.tint(), false));
            above = Components.of(line.done());
        }
        Component below = Component.empty();
        if (!p.elements().isEmpty()) {
            Line line = new Line();
            // A null HUD name makes Ask answer "text" with the popup's text and give no element
            // texts.
            Values values = new Ask(v, p.defaults(), null, s.text());
            for (Element e : p.elements())
                if (!e.hidden) e.draw(e.state(values, beat()), line);
            below = Components.of(line.done());
        }
        // Ticks become milliseconds at 50 each, so a stay of 60 shows for 3000 ms.
        v.player.showTitle(Title.title(above, below,
                Title.Times.times(Duration.ofMillis(p.fadeIn() * 50L), Duration.ofMillis(s.stay() * 50L),
                        Duration.ofMillis(p.fadeOut() * 50L))));
    }

    /** The elements to draw with their states; equal states mean nothing changed. */
    private static final class Drawing {
        /**
         * Pairs each element with its state, so equal lists mean the same elements in the same
         * order with equal states; draw reads state i at index i*2+1.
         */
        final List<Object> state = new ArrayList<>();
        final List<Element> elements = new ArrayList<>();

        void add(Element e, Object s) {
            state.add(e);
            state.add(s);
            elements.add(e);
        }

        Component draw() {
            Line line = new Line();
            for (int i = 0; i < elements.size(); i++) elements.get(i).draw(state.get(i * 2 + 1), line);
            return Components.of(line.done());
        }
    }

    private Drawing drawing(Viewer v, Anchor anchor) {
        Element.Beat now = beat();
        List<Hud> huds = new ArrayList<>();
        // HUD names missing from the viewer's content are skipped.
        for (String name : v.huds.keySet()) {
            Hud hud = v.content.huds().get(name);
            if (hud != null && hud.anchor() == anchor) huds.add(hud);
        }
        // List.sort is stable, so HUDs of equal priority keep the order they were found in.
        huds.sort((a, b) -> Integer.compare(a.priority(), b.priority())); //lower priority is drawn first
        Drawing out = new Drawing();
        for (Hud hud : huds) {
            // An empty popup text, since "text" is answered only for popups.
            Values values = new Ask(v, hud.defaults(), hud.name(), "");
            for (Element e : hud.elements())
                if (v.shows(hud.name(), e)) out.add(e, e.state(values, now));
        }
        //a boss bar popup is drawn after the HUDs
        if (anchor == Anchor.BOSSBAR && v.bars.now != null) {
            Values values = new Ask(v, v.bars.now.popup().defaults(), null, v.bars.now.text());
            for (Element e : v.bars.now.popup().elements())
                if (!e.hidden) out.add(e, e.state(values, now));
        }
        return out;
    }

    private void bossBar(Viewer v) {
        Drawing d = drawing(v, Anchor.BOSSBAR);
        // With nothing to draw, the bar is hidden and its state cleared, so the next content is
        // sent fresh.
        if (d.elements.isEmpty()) {
            if (v.barShown) {
                v.player.hideBossBar(v.bar);
                v.barShown = false;
            }
            v.barState = null;
            return;
        }
        //an unchanged bar is not sent again
        if (d.state.equals(v.barState) && v.barShown) return;
        Component name = d.draw();
        // Created once with progress 0; later draws only rename it and skip an unchanged name.
        if (v.bar == null) v.bar = BossBar.bossBar(name, 0f, colour(v.content), BossBar.Overlay.PROGRESS);
        else if (!name.equals(v.bar.name())) v.bar.name(name);
        v.barState = d.state;
        if (!v.barShown) {
            v.player.showBossBar(v.bar);
            v.barShown = true;
        }
    }

    private void actionBar(Viewer v) {
        Drawing d = drawing(v, Anchor.ACTIONBAR);
        //while an action bar of others shows, ours steps aside
        if (stepsAside(v)) {
            // A null state makes the bar redraw and resend once giving way ends.
            v.actionState = null;
            return;
        }
        if (d.elements.isEmpty()) {
            if (v.action != null) {
                sendBar(v, Component.empty()); //clear what we showed
                v.action = null;
            }
            v.actionState = null;
            return;
        }
        // Unchanged content is not rebuilt, only resent on its schedule.
        if (d.state.equals(v.actionState)) { resend(v); return; }
        v.actionState = d.state;
        v.action = d.draw();
        // A zero actionNext makes resend send the new bar at once.
        v.actionNext = 0;
        resend(v);
    }

    /** Whether an action bar of others was seen lately, so that ours gives way. */
    private boolean stepsAside(Viewer v) {
        int seen = v.foreign.get();
        // Any new foreign bar restarts the window: with giveWayTicks 40 one seen at tick 200 holds
        // ours back until tick 240.
        if (seen != v.foreignSeen) {
            v.foreignSeen = seen;
            v.stepAsideUntil = tick + options.giveWayTicks;
        }
        // With giveWayTicks 0 the window is still tracked but never used.
        return options.giveWayTicks > 0 && tick < v.stepAsideUntil;
    }

    /** Sends our action bar again once resendTicks have passed. */
    private void resend(Viewer v) {
        // With resendTicks 40, a bar sent at tick 100 goes out again at the first update at or
        // after tick 140.
        if (v.action == null || tick < v.actionNext || stepsAside(v)) return;
        v.actionNext = tick + options.resendTicks;
        sendBar(v, v.action);
    }

    /** Shows the first shown HUD with a fallback text in the action bar of a player without the pack. */
    private void fallback(Viewer v) {
        // Reads the manager's content, since a declined viewer has none of his own.
        if (!options.fallbackText || tick < v.fallbackNext || stepsAside(v)) return;
        for (String name : v.huds.keySet()) {
            Hud hud = content.huds().get(name);
            if (hud == null || hud.fallback() == null) continue;
            // The schedule is set only once a HUD with fallback text is found, and only that first
            // HUD is sent.
            v.fallbackNext = tick + options.resendTicks;
            //the escaped characters are turned back after colouring
            String text = Colors.apply(hud.fallback().fill(new Ask(v, hud.defaults(), hud.name(), "")))
                    .replace(Template.AMPERSAND, '&').replace(Template.LESS, '<');
            sendBar(v, LegacyComponentSerializer.legacySection().deserialize(text));
            return;
        }
    }

    // -- values as an element sees them ----------------------------------------------------

    private final class Ask implements Values {
        private final Viewer viewer;
        private final Map<String, Object> defaults;
        private final String hud;
        private final String text;

        Ask(Viewer viewer, Map<String, Object> defaults, String hud, String text) {
            this.viewer = viewer;
            this.defaults = defaults;
            this.hud = hud;
            this.text = text;
        }

        @Override
        public Object get(String name) {
            // "text" is answered only for popups, where hud is null.
            if (hud == null && name.equals("text")) return text;
            // Progress names are answered only for HUDs with running or fixed progress.
            Viewer.Progress g = hud == null ? null : viewer.progress.get(hud);
            if (g != null && name.equals("progress")) return g.value(tick);
            if (g != null && name.equals("progress_text")) return g.text;
            // Values set by scripts go before builtins, which go before defaults.
            Object set = viewer.values.get(name);
            if (set != null) return set;
            //builtin strings are not read as colour codes
            Object builtin = builtins.get(viewer.player, name);
            // Only string builtins are escaped; others pass through unchanged.
            if (builtin instanceof String b) return name.equals("display_name")
                    //the display name keeps its section colours; & and < are escaped
                    ? b.replace('&', Template.AMPERSAND).replace('<', Template.LESS)
                    //other builtins show as plain text
                    : new Template.Literal(b);
            return builtin != null ? builtin : defaults.get(name);
        }

        @Override
        public String text(String element) {
            // Element texts apply only to HUDs, never to popups.
            return hud == null ? null : viewer.texts.get(element);
        }
    }
}
