/*
 * Holds everything the HUD code keeps per player: resource pack status, the HUDs being watched
 * with their values, texts, element toggles and progress bars, and two popup queues, for titles
 * and for boss bars, each with what it currently shows. The fields are package-visible with no
 * locking of their own; only watched is volatile, and own and foreign are atomic counters.
 */
package dev.zenlenix.hud.hud;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** One player's live state: which HUDs they watch and the state those HUDs produced. */
final class Viewer {

    final Player player;

    /** What the client did with the resource pack. */
    enum Pack { WAITING, LOADED, DECLINED }

    Pack pack = Pack.WAITING;

    Content content;
    Content pushed;
    /** The sha of the pack last pushed to this viewer. */
    String pushedSha;
    boolean accepted;

    final Set<Content> mayHold = new HashSet<>();
    boolean unknown;

    /**
     * Insertion-ordered, so iterating it follows the order in which HUDs were added.
     */
    final Map<String, Long> huds = new LinkedHashMap<>();

    volatile boolean watched;

    final Map<String, Object> values = new HashMap<>();
    final Map<String, String> texts = new HashMap<>();
    /**
     * Per HUD, then per element name, an explicit shown or hidden choice; a missing entry falls
     * back to the element's default in shows.
     */
    final Map<String, Map<String, Boolean>> elements = new HashMap<>();
    final Map<String, Progress> progress = new HashMap<>();

    final Queue titles = new Queue();
    final Queue bars = new Queue();
    BossBar bar;
    boolean barShown;

    List<Object> barState;
    List<Object> actionState;

    /** What the actionbar currently carries. */
    Component action;

    /** When the actionbar should next be written out. */
    long actionNext;

    long fallbackNext;

    final AtomicInteger own = new AtomicInteger();

    /** As {@link #own}, for other holders. */
    final AtomicInteger foreign = new AtomicInteger();

    int foreignSeen;

    long stepAsideUntil;

    Viewer(Player player) {
        this.player = player;
    }

    /** An explicit per-viewer choice for the element wins; otherwise it shows unless hidden by default. */
    boolean shows(String hud, Element e) {
        // A HUD with no entry reads as an empty map, so the lookup needs no null check.
        Boolean set = elements.getOrDefault(hud, Map.of()).get(e.name);
        return set != null ? set : !e.hidden;
    }

    /** A fixed value, or a linear run from {@code from} to {@code until} when {@code until} is set. */
    static final class Progress {
        double at;
        long from, until;
        String text = "";

        double value(long tick) {
            // An until of 0 marks a fixed value. Otherwise the result is the percentage of the way
            // from from to until, clamped to 0..100: from 100 and until 200 give 50 at tick 150
            // and 100 at tick 250.
            return until == 0 ? at : Math.max(0, Math.min(100, 100.0 * (tick - from) / (until - from)));
        }
    }

    /** A popup being shown, with its text and how long it stays. */
    record Showing(Popup popup, String text, int stay) {
        int ticks() {
            // A title holds the screen through its fades as well: fade-in 10, stay 70 and fade-out
            // 20 give 100 ticks. Other anchors count stay alone.
            return popup.anchor() == Anchor.TITLE ? popup.fadeIn() + stay + popup.fadeOut() : stay;
        }
    }

    /** Popups waiting their turn, and the one currently showing until {@code until}. */
    static final class Queue {
        final Deque<Showing> waiting = new ArrayDeque<>();
        Showing now;
        long until;

        /**
         * until is left as it was.
         */
        void clear() {
            waiting.clear();
            now = null;
        }
    }
}
