/*
 * Registers the HyperHud statements and expressions with ZenleNix. Each parsed line becomes a
 * closure that evaluates its arguments on the script's thread and then acts on players through the
 * HudManager on the server's main thread. Each rule is a pair: a cheap matcher that peeks at the
 * next words, and a parser that consumes them and captures the parsed sub-expressions. At run
 * time, text() normalises names, players() resolves audiences to online players, and each() or
 * one() hand the per-player work to sync(). The manager supplier and the static why supplier are
 * shared state: a null manager at any point becomes the not-running error, worded by why when
 * register was given one.
 */
package dev.zenlenix.hud.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.ZenleNixAPI.ExpressionRule;
import dev.zenlenix.api.ZenleNixAPI.StatementRule;
import dev.zenlenix.api.Reader;
import dev.zenlenix.hud.hud.Content;
import dev.zenlenix.hud.hud.Hud;
import dev.zenlenix.hud.hud.HudManager;
import dev.zenlenix.hud.hud.Popup;
import dev.zenlenix.hud.pack.Drawn;
import dev.zenlenix.hud.pack.Image;
import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Node.Statement;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.DurationValue;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ExecutionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The {@code HyperHud} addon to the ZenleNix language: the statements and expressions that
 * drive the plugin's {@link HudManager}.
 *
 * <p>Four families, registered under the addon name {@code "HyperHud"}:<ul>
 *   <li>huds: {@code show hud <hud> [to <audience>] [for <time>]},
 *       {@code show hud element <element> of hud <hud> [to <audience>]},
 *       {@code hide hud [element <element> of hud] <hud> [from <audience>]},
 *       {@code hide all huds/popups [from <audience>]}, {@code hud <hud> exists},
 *       {@code hud <hud> of <audience> is [not] shown}, {@code all huds}, {@code huds of <audience>}</li>
 *   <li>values: {@code set hud value/text <name> of <audience> to <value>},
 *       {@code reset hud value/text <name> of <audience>},
 *       {@code add/subtract <amount> to/from hud value <name> of <audience>},
 *       {@code hud value/text/progress <name> of <audience>}</li>
 *   <li>popups, progress and tints: {@code show popup <popup> [to <audience>] [with text <text>]
 *       [for <time>]}, {@code hide popup <popup> [from <audience>]},
 *       {@code show progress <hud> [to <audience>] (over <time> | at <number>[%]) [with text <text>]},
 *       {@code hide progress <hud> [from <audience>]},
 *       {@code show tint <colour> [to <audience>] [for <time>] [with strength <number>]}</li>
 *   <li>pictures: {@code [tinted] hud image <name> [frame <number>]}, {@code hud image <name> exists},
 *       {@code hud space <pixels>}, {@code hud width of <text>}, {@code menu picture <name>},
 *       {@code all hud images}</li>
 * </ul>
 *
 * <p>An <b>audience</b> is an expression: {@code "*"} (everyone online), an entity, or a
 * comma-separated list of player names. Where it may be left out, the script's own player is it.
 *
 * <p>A <b>time</b> is {@code <number> [ticks|seconds|minutes]} (seconds when no unit is given) or a
 * duration value.
 *
 * <p>All work on players is done on the server's main thread.
 */
public final class HudSyntax {

    /** The addon name every registration here carries. */
    public static final String ADDON = "HyperHud";

    /** How many words ahead a rule looks for the word that tells it apart. */
    private static final int REACH = 24;

    /** Where the rules go: the live registry unless another is given. */
    interface Registrar {
        /**
         * The registrar used by the public register: each rule goes to the static ZenleNixAPI
         * under the ADDON name, so every construct here is filed under HyperHud.
         */
        Registrar ZENLENIX = new Registrar() {
            public void statement(StatementRule rule) { ZenleNixAPI.registerStatement(ADDON, rule); }
            public void expression(ExpressionRule rule) { ZenleNixAPI.registerExpression(ADDON, rule); }
        };

        /**
         * Receives one statement rule; rules arrive in the order huds, values, popups and pictures
         * register them.
         */
        void statement(StatementRule rule);

        void expression(ExpressionRule rule);
    }

    /** A parse that lambdas can hold; the rule interfaces are anonymous. */
    private interface Parse<T> {
        /**
         * Consumes the words of one construct from the reader and returns the parsed node; bad
         * input fails through the reader's expect calls or r.error.
         */
        T parse(Reader r);
    }

    /** One thing a statement does, for one viewer. */
    private interface Act {
        /**
         * Run by each() once per resolved player, on the main thread, with the manager fetched for
         * that run.
         */
        void act(HudManager m, Player p);
    }

    /** One thing an expression reads, from one viewer. */
    private interface Ask {
        /**
         * Run by one() for the first resolved player only, on the main thread; its result is what
         * the expression yields.
         */
        Object ask(HudManager m, Player p);
    }

    /**
     * Asked afresh on every use, so a manager that goes away or comes back is seen at once; null
     * means HyperHud is not running.
     */
    private final Supplier<HudManager> manager;
    /**
     * Where statement() and expression() send each rule they build.
     */
    private final Registrar to;

    private HudSyntax(Supplier<HudManager> manager, Registrar to) {
        this.manager = manager;
        this.to = to;
    }

    /**
     * Register every construct against the live ZenleNix registry, with {@code off} naming why
     * HyperHud cannot drive a HUD right now; it is asked only when a command finds the plugin not
     * running.
     */
    public static void register(Supplier<HudManager> manager, Supplier<String> off) {
        // Set before any rule is registered. Because the field is static, every notRunning() call
        // uses the reason supplier from the latest call.
        why = off;
        register(manager, Registrar.ZENLENIX);
    }

    /** What to say when a command needs the HUD plugin and it is not available now. */
    private static volatile Supplier<String> why = () -> null;

    /** The refusal an unusable plugin earns. */
    private static ScriptException notRunning() {
        // The reason may be null, both from the default supplier and from a given one; null falls
        // back to the generic wording. Example: a supplier answering 'it failed to load' yields
        // 'it failed to load, so HUDs and pictures cannot be used now'.
        String reason = why.get();
        return new ScriptException((reason == null ? "HyperHud is not running" : reason)
                + ", so HUDs and pictures cannot be used now");
    }

    /** Register every construct into {@code to}. */
    static void register(Supplier<HudManager> manager, Registrar to) {
        // Registers the event name 'progress end' with ZenleNix under the addon name, before
        // any rule.
        ZenleNixAPI.registerEvent(ADDON, new String[]{HudManager.PROGRESS_END});
        // One instance holds the manager supplier and registrar that all four families share;
        // after this method only the rule closures keep it.
        HudSyntax s = new HudSyntax(manager, to);
        // The matchers are written so they do not overlap. For example, 'hide hud', 'hide all' and
        // 'hide popup' differ in their second word, and 'all huds' and 'all hud images' differ in
        // their second word too.
        s.huds();
        s.values();
        s.popups();
        s.pictures();
    }

    // ===========================================================================================
    // huds
    // ===========================================================================================

    private void huds() {
        // Matches 'show hud ...'; 'show hud element' is handed to element() after both words are
        // consumed. The loop takes 'to' and 'for' in either order, each at most once; a repeated
        // or unknown word ends the loop and is left unread.
        statement(r -> r.peekWord("show") && r.peekWordAt(1, "hud"), r -> {
            r.expectWord("show");
            r.expectWord("hud");
            if (r.matchWord("element")) return element(r, true);

            Expression name = r.value();
            Expression who = null;
            Expression time = null;
            while (!r.atEnd()) {
                if (who == null && r.matchWord("to")) {
                    who = r.audience();
                } else if (time == null && r.matchWord("for")) {
                    time = time(r);
                } else {
                    break;
                }
            }
            // Copies into effectively final locals, since who and time are reassigned in the loop
            // and the returned lambda may only capture final values.
            Expression lasts = time;
            Expression seers = who;
            return ctx -> {
                // The name and time are evaluated once per run on the script's thread. The HUD is
                // looked up per player inside each(), where an unknown name throws, and
                // hud(...).name() passes the stored HUD's own name onward.
                String hud = text(name, ctx);
                // Without 'for', 0 ticks is passed. Example: 'for 3' gives 3.0 seconds from
                // time(), which ticks() turns into 60.
                long ticks = lasts == null ? 0L : ticks(lasts.eval(ctx));
                each(ctx, seers, (m, p) -> m.show(p, hud(m, hud).name(), ticks));
            };
        });

        // Same shape as show hud, but only an optional 'from <audience>' may follow the name.
        statement(r -> r.peekWord("hide") && r.peekWordAt(1, "hud"), r -> {
            r.expectWord("hide");
            r.expectWord("hud");
            if (r.matchWord("element")) return element(r, false);

            Expression name = r.value();
            Expression who = r.matchWord("from") ? r.audience() : null;
            return ctx -> {
                String hud = text(name, ctx);
                each(ctx, who, (m, p) -> m.hide(p, hud(m, hud).name()));
            };
        });

        // Matches 'hide all huds' and 'hide all popups'. The third word picks the branch;
        // matchWord consumes 'popups' when present, so expectWord only has to check 'huds'.
        statement(r -> r.peekWord("hide") && r.peekWordAt(1, "all")
                && (r.peekWordAt(2, "huds") || r.peekWordAt(2, "popups")), r -> {
            r.expectWord("hide");
            r.expectWord("all");
            boolean popups = r.matchWord("popups");
            if (!popups) r.expectWord("huds");
            Expression who = r.matchWord("from") ? r.audience() : null;
            return ctx -> each(ctx, who, (m, p) -> {
                // For popups, no popup name is given: null is passed to hidePopup with the same
                // true flag that the single-popup hide uses.
                if (popups) m.hidePopup(p, null, true);
                else m.hideAll(p);
            });
        });

        expression(r -> r.peekWord("all") && r.peekWordAt(1, "huds"), r -> {
            r.expectWord("all");
            r.expectWord("huds");
            // Reads no player, so it runs on the calling thread without sync. The key set is
            // copied into a new list.
            return ctx -> new ArrayList<>(content().huds().keySet());
        });

        expression(r -> r.peekWord("huds") && r.peekWordAt(1, "of"), r -> {
            r.expectWord("huds");
            r.expectWord("of");
            Expression who = r.audience();
            // one() reads only the first resolved player, so a list audience yields that player's
            // shown HUDs, or null when none is online.
            return ctx -> one(ctx, who, (m, p) -> new ArrayList<>(m.shown(p)));
        });

        // A condition on a hud; the other expressions that start with "hud" are left alone.
        expression(r -> r.peekWord("hud") && !r.peekWordAt(1, "value") && !r.peekWordAt(1, "text")
                && !r.peekWordAt(1, "image") && !r.peekWordAt(1, "space") && !r.peekWordAt(1, "width")
                && !r.peekWordAt(1, "progress") && conditionAhead(r), r -> {
            // The matcher has already found 'exists' or 'is [not] shown' ahead, so only these two
            // shapes are parsed; any other word after the name fails at expectWord("of").
            r.expectWord("hud");
            Expression name = r.value();
            // Checks the loaded HUD names with the normalised name; no player and no main thread
            // are involved.
            if (r.matchWord("exists")) return ctx -> content().huds().containsKey(text(name, ctx));

            r.expectWord("of");
            Expression who = r.audience();
            r.expectWord("is");
            boolean negated = r.matchWord("not");
            r.expectWord("shown");
            return ctx -> {
                String hud = text(name, ctx);
                // one() returns null when nobody in the audience is online, and
                // Boolean.TRUE.equals turns that into false. So 'is shown' is false and 'is not
                // shown' is true in that case; the != flips the result for 'not'.
                return Boolean.TRUE.equals(one(ctx, who, (m, p) -> m.shown(p, hud))) != negated;
            };
        });
    }

    /**
     * Shared by show and hide: the flag picks both the preposition ('to' or 'from') and what
     * m.element is told. Called after 'show hud element' or 'hide hud element' has been consumed.
     */
    private Statement element(Reader r, boolean show) {
        Expression element = r.value();
        r.expectWord("of");
        r.expectWord("hud");
        Expression name = r.value();
        Expression who = r.matchWord(show ? "to" : "from") ? r.audience() : null;
        return ctx -> {
            String hud = text(name, ctx);
            String which = text(element, ctx);
            each(ctx, who, (m, p) -> {
                // The HUD and element are checked per player on the main thread. An unknown
                // element throws with the HUD's element names listed, and the remaining players
                // are not reached.
                Hud h = hud(m, hud);
                if (!h.has(which))
                    throw Names.unknown("element", which,
                            h.elements().stream().map(e -> e.name).toList(), " in HUD '" + h.name() + "'");
                m.element(p, h.name(), which, show);
            });
        };
    }

    /** {@code hud <name> ... is [not] shown} and {@code hud <name> exists} are conditions; the
     * first {@code is} ahead decides. */
    private static boolean conditionAhead(Reader r) {
        // Starts at position 2 because position 0 is 'hud' and position 1 is at least part of the
        // name. The first 'exists' or 'is' found decides, and an 'is' followed by anything but
        // 'shown' or 'not shown' rejects. Example: in 'hud x of p is not shown', 'is' sits at 4
        // and 'not', 'shown' at 5 and 6, so it matches. Nothing within REACH words means no match.
        for (int i = 2; i <= REACH; i++) {
            if (r.peekWordAt(i, "exists")) return true;
            if (r.peekWordAt(i, "is"))
                return r.peekWordAt(i + 1, "shown")
                        || r.peekWordAt(i + 1, "not") && r.peekWordAt(i + 2, "shown");
        }
        return false;
    }

    // ===========================================================================================
    // values
    // ===========================================================================================

    private void values() {
        // 'value' stores a number or string, 'text' stores words. Exactly one of the two follows
        // 'set hud'; matchWord consumes 'value', so otherwise expectWord checks for 'text'.
        statement(r -> r.peekWord("set") && r.peekWordAt(1, "hud")
                && (r.peekWordAt(2, "value") || r.peekWordAt(2, "text")), r -> {
            r.expectWord("set");
            r.expectWord("hud");
            boolean value = r.matchWord("value");
            if (!value) r.expectWord("text");
            Expression name = r.value();
            r.expectWord("of");
            Expression who = r.audience();
            r.expectWord("to");
            Expression what = r.value();
            return ctx -> {
                String n = text(name, ctx);
                // The value is evaluated once and shared by every player. An unset value passes
                // null, the same call that reset makes.
                Object v = what.eval(ctx);
                if (value) {
                    // plain() keeps numbers and strings and turns anything else into its text, so
                    // 5 stays a number while an entity becomes a string.
                    Object set = v == null ? null : plain(v);
                    each(ctx, who, (m, p) -> m.value(p, n, set));
                } else {
                    String words = v == null ? null : Values.text(v);
                    each(ctx, who, (m, p) -> m.text(p, n, words));
                }
            };
        });

        // Clears the named value or text by passing null. The audience here is required, unlike in
        // the show and hide statements.
        statement(r -> r.peekWord("reset") && r.peekWordAt(1, "hud")
                && (r.peekWordAt(2, "value") || r.peekWordAt(2, "text")), r -> {
            r.expectWord("reset");
            r.expectWord("hud");
            boolean value = r.matchWord("value");
            if (!value) r.expectWord("text");
            Expression name = r.value();
            r.expectWord("of");
            Expression who = r.audience();
            return ctx -> {
                String n = text(name, ctx);
                each(ctx, who, (m, p) -> {
                    if (value) m.value(p, n, null);
                    else m.text(p, n, null);
                });
            };
        });

        // The matcher looks ahead for 'to hud value' or 'from hud value', so an 'add' or
        // 'subtract' line without that tail is left to other rules.
        statement(r -> changeAhead(r, "add", "to") || changeAhead(r, "subtract", "from"), r -> {
            boolean add = r.matchWord("add");
            if (!add) r.expectWord("subtract");
            Expression amount = r.value();
            r.expectWord(add ? "to" : "from");
            r.expectWord("hud");
            r.expectWord("value");
            Expression name = r.value();
            r.expectWord("of");
            Expression who = r.audience();
            return ctx -> {
                // Subtraction is addition of the negated amount. The amount is checked and
                // evaluated once, before any player is reached.
                double change = number(amount.eval(ctx), "An amount") * (add ? 1 : -1);
                String valueName = text(name, ctx);
                each(ctx, who, (m, p) -> {
                    // A text value refuses arithmetic, while an unset or otherwise non-numeric
                    // value counts as 0. Example: a value of 5 with 'subtract 2' stores 3.0, and
                    // an unset value with 'add 4' stores 4.0. The stored result is always a
                    // Double.
                    Object have = m.value(p, valueName);
                    if (have instanceof String)
                        throw new ScriptException("HUD value '" + valueName + "' is the text '"
                                + have + "', so nothing can be added to it");
                    m.value(p, valueName, Double.valueOf((have instanceof Number h ? h.doubleValue() : 0.0) + change));
                });
            };
        });

        expression(r -> r.peekWord("hud") && (r.peekWordAt(1, "value") || r.peekWordAt(1, "text")
                || r.peekWordAt(1, "progress")), r -> {
            // One of 'value', 'text' or 'progress' follows 'hud'. 'text' is tried only when
            // 'value' did not match; if neither matched, 'progress' must be there.
            r.expectWord("hud");
            boolean value = r.matchWord("value");
            boolean words = !value && r.matchWord("text");
            if (!value && !words) r.expectWord("progress");
            Expression name = r.value();
            r.expectWord("of");
            Expression who = r.audience();
            return ctx -> {
                String n = text(name, ctx);
                return one(ctx, who, (m, p) -> {
                    Object v = value ? m.value(p, n) : words ? m.text(p, n) : m.progress(p, n);
                    // Every number comes back as a Double, so an Integer value reads as 5.0 rather
                    // than 5. Other values pass through unchanged; the result is null when nobody
                    // in the audience is online.
                    return v instanceof Number x ? Double.valueOf(x.doubleValue()) : v;
                });
            };
        });
    }

    /** {@code add|subtract <number> to|from hud value <name> ...}, seen whole. */
    private static boolean changeAhead(Reader r, String verb, String word) {
        // Position 0 is the verb and position 1 at least the amount, so the search for the
        // preposition starts at 2. Example: 'add 5 to hud value hp of p' has 'to' at 2, and 'hud'
        // and 'value' at 3 and 4.
        if (!r.peekWord(verb)) return false;
        for (int i = 2; i <= REACH; i++) {
            if (r.peekWordAt(i, word) && r.peekWordAt(i + 1, "hud") && r.peekWordAt(i + 2, "value"))
                return true;
        }
        return false;
    }

    // ===========================================================================================
    // popups and progress and tints
    // ===========================================================================================

    private void popups() {
        // The loop accepts 'to', 'with text' and 'for' in any order, each once; 'with' must be
        // followed by 'text' or parsing fails.
        statement(r -> r.peekWord("show") && r.peekWordAt(1, "popup"), r -> {
            r.expectWord("show");
            r.expectWord("popup");
            Expression name = r.value();
            Expression who = null, words = null, time = null;
            while (!r.atEnd()) {
                if (who == null && r.matchWord("to")) {
                    who = r.audience();
                } else if (words == null && r.matchWord("with")) {
                    r.expectWord("text");
                    words = r.value();
                } else if (time == null && r.matchWord("for")) {
                    time = time(r);
                } else {
                    break;
                }
            }
            Expression seers = who, what = words, lasts = time;
            return ctx -> {
                String popup = text(name, ctx);
                String t = what == null ? null : Values.text(what.eval(ctx));
                // Capped at 72000 ticks, one hour at the 20 ticks per second that ticks() uses,
                // before the int cast; 0 when no time is given. Example: 'for 2 minutes' is 120
                // seconds, which is 2400 ticks.
                int ticks = lasts == null ? 0 : (int) Math.min(72000L, ticks(lasts.eval(ctx)));
                each(ctx, seers, (m, p) -> m.popup(p, popup(m, popup), t, ticks));
            };
        });

        statement(r -> r.peekWord("hide") && r.peekWordAt(1, "popup"), r -> {
            r.expectWord("hide");
            r.expectWord("popup");
            Expression name = r.value();
            Expression who = r.matchWord("from") ? r.audience() : null;
            return ctx -> {
                String popup = text(name, ctx);
                // The popup is looked up per player, so an unknown popup fails on the main thread;
                // its stored name is passed on.
                each(ctx, who, (m, p) -> m.hidePopup(p, popup(m, popup).name(), true));
            };
        });

        // 'over' and 'at' exclude each other: once either is set, neither branch matches again,
        // and a second one ends the loop. The '%' after 'at' is optional and dropped, so 'at 45%'
        // equals 'at 45'.
        statement(r -> r.peekWord("show") && r.peekWordAt(1, "progress"), r -> {
            r.expectWord("show");
            r.expectWord("progress");
            Expression name = r.value();
            Expression who = null, over = null, at = null, words = null;
            while (!r.atEnd()) {
                if (who == null && r.matchWord("to")) {
                    who = r.audience();
                } else if (over == null && at == null && r.matchWord("over")) {
                    over = time(r);
                } else if (over == null && at == null && r.matchWord("at")) {
                    at = r.value();
                    r.matchSymbol("%");
                } else if (words == null && r.matchWord("with")) {
                    r.expectWord("text");
                    words = r.value();
                } else {
                    break;
                }
            }
            // Checked at parse time, so a line with neither 'over' nor 'at' is rejected before the
            // script runs.
            if (over == null && at == null)
                throw r.error("Say how far: 'over 10 seconds' (it runs by itself) or 'at 45' (0 to 100)");
            Expression seers = who, span = over, place = at, what = words;
            return ctx -> {
                String hud = text(name, ctx);
                String t = what == null ? null : Values.text(what.eval(ctx));
                // 'over' picks the progress overload taking a tick count, 'at' the one taking a
                // number; which branch runs is fixed at parse time.
                if (span != null) {
                    long ticks = ticks(span.eval(ctx));
                    each(ctx, seers, (m, p) -> m.progress(p, hud(m, hud).name(), ticks, t));
                } else {
                    double n = number(place.eval(ctx), "A progress");
                    each(ctx, seers, (m, p) -> m.progress(p, hud(m, hud).name(), n, t));
                }
            };
        });

        statement(r -> r.peekWord("hide") && r.peekWordAt(1, "progress"), r -> {
            r.expectWord("hide");
            r.expectWord("progress");
            Expression name = r.value();
            Expression who = r.matchWord("from") ? r.audience() : null;
            return ctx -> {
                String hud = text(name, ctx);
                // hideProgress gets the stored HUD name after the same lookup that show progress
                // does.
                each(ctx, who, (m, p) -> m.hideProgress(p, hud(m, hud).name()));
            };
        });

        // Accepts 'to', 'for' and 'with strength' in any order, each once; 'with' must be followed
        // by 'strength'.
        statement(r -> r.peekWord("show") && r.peekWordAt(1, "tint"), r -> {
            r.expectWord("show");
            r.expectWord("tint");
            Expression colour = r.value();
            Expression who = null, time = null, strength = null;
            while (!r.atEnd()) {
                if (who == null && r.matchWord("to")) {
                    who = r.audience();
                } else if (time == null && r.matchWord("for")) {
                    time = time(r);
                } else if (strength == null && r.matchWord("with")) {
                    r.expectWord("strength");
                    strength = r.value();
                } else {
                    break;
                }
            }
            Expression seers = who, lasts = time, how = strength;
            return ctx -> {
                // The colour is read as text and handed to Names.colour, which yields the int
                // passed to tint.
                int c = Names.colour(Values.text(colour.eval(ctx)));
                // Without 'for', the tint lasts 20 ticks, one second. Otherwise the time is
                // clamped to 1..72000 ticks, so even a tiny time shows for one tick.
                int ticks = lasts == null ? 20 : (int) Math.max(1L, Math.min(72000L, ticks(lasts.eval(ctx))));
                // Without 'with strength', 30 is used; either way the number goes through
                // Content.strength before reaching tint.
                int s = Content.strength(how == null ? 30.0 : number(how.eval(ctx), "A strength"));
                each(ctx, seers, (m, p) -> m.tint(p, c, s, ticks));
            };
        });
    }

    // ===========================================================================================
    // pictures
    // ===========================================================================================

    private void pictures() {
        // The frame asked for, else whichever frame is current now.
        expression(r -> (r.peekWord("hud") && r.peekWordAt(1, "image"))
                || (r.peekWord("tinted") && r.peekWordAt(1, "hud") && r.peekWordAt(2, "image")), r -> {
            // 'tinted' is optional and consumed first. 'exists' is only recognised without it, so
            // 'tinted hud image x exists' parses as a picture and leaves 'exists' unread.
            boolean tinted = r.matchWord("tinted");
            r.expectWord("hud");
            r.expectWord("image");
            Expression name = r.value();
            if (!tinted && r.matchWord("exists"))
                return ctx -> content().images().containsKey(text(name, ctx));

            Expression frame = r.matchWord("frame") ? r.value() : null;
            return ctx -> {
                Content c = content();
                String n = text(name, ctx);
                // c.text gives the frames drawable in text, or null. A null for a name that is a
                // known image means it loaded but cannot be used in text; otherwise the name is
                // unknown.
                List<Drawn> frames = c.text(n);
                if (frames == null && c.images().containsKey(n))
                    throw new ScriptException("Picture '" + n
                            + "' can't be used in text; the console says why when it is loaded");
                if (frames == null)
                    throw Names.unknown("picture", n, c.images().keySet(), "");
                Image image = c.images().get(n);
                int f;
                // Without 'frame', frameAt picks the frame from the current wall-clock time, so
                // repeated reads can give different frames.
                if (frame == null) {
                    f = image.frameAt(System.currentTimeMillis());
                } else {
                    // Frames are 1-based in scripts and 0-based in the list, and a fraction
                    // truncates. Example: with 3 frames, 'frame 2.7' passes the 1..3 check and
                    // picks index 1, the second frame; 'frame 4' throws.
                    double asked = number(frame.eval(ctx), "A frame");
                    if (!(asked >= 1) || !(asked <= frames.size()))
                        throw new ScriptException("Picture '" + n + "' has the frames 1 to "
                                + frames.size() + ", not " + Values.formatNumber(asked));
                    f = (int) asked - 1;
                }
                Drawn d = frames.get(f);
                // Untinted pictures are prefixed with the section-sign colour code for white.
                // Tinted ones get no prefix, so a colour code placed before them applies.
                return (tinted ? "" : "\u00a7f") + d.text(c.spaces(), 0, d.width() + 1);
            };
        });

        expression(r -> r.peekWord("hud") && r.peekWordAt(1, "space"), r -> {
            r.expectWord("hud");
            r.expectWord("space");
            Expression n = r.value();
            return ctx -> {
                // Rounds to whole pixels after the range check, with halves rounded up: 2.5 gives
                // 3 and -2.5 gives -2.
                double asked = number(n.eval(ctx), "A space");
                if (!(Math.abs(asked) <= 4000)) // also throws on NaN and infinity
                    throw new ScriptException("A space is -4000 to 4000 pixels, not "
                            + Values.formatNumber(asked));
                return content().spaces().move((int) Math.round(asked));
            };
        });

        expression(r -> r.peekWord("hud") && r.peekWordAt(1, "width") && r.peekWordAt(2, "of"), r -> {
            r.expectWord("hud");
            r.expectWord("width");
            r.expectWord("of");
            Expression what = r.value();
            return ctx -> {
                Object v = what.eval(ctx);
                // An unset value measures 0; anything else is measured as its text.
                return v == null ? Double.valueOf(0) : Double.valueOf(content().width(Values.text(v)));
            };
        });

        expression(r -> r.peekWord("menu") && r.peekWordAt(1, "picture"), r -> {
            r.expectWord("menu");
            r.expectWord("picture");
            Expression name = r.value();
            return ctx -> {
                Content c = content();
                String n = text(name, ctx);
                // menu returns null for a name that is not a menu picture. A known image then gets
                // a hint on how to make it one; an unknown name gets the list of menu pictures.
                String out = c.menu(n);
                if (out == null) {
                    if (c.images().containsKey(n))
                        throw new ScriptException("Picture '" + n
                                + "' is not a menu's: put it in images/menu or set 'menu: true' for it in images.yml");
                    throw Names.unknown("menu picture", n, c.menus(), "");
                }
                return out;
            };
        });

        expression(r -> r.peekWord("all") && r.peekWordAt(1, "hud") && r.peekWordAt(2, "images"), r -> {
            r.expectWord("all");
            r.expectWord("hud");
            r.expectWord("images");
            // Copies every loaded image name into a new list, including names that fail as text
            // pictures.
            return ctx -> new ArrayList<>(content().images().keySet());
        });
    }

    // ===========================================================================================
    // plumbing
    // ===========================================================================================

    private void statement(Predicate<Reader> matches, Parse<Statement> parse) {
        // Adapts the two lambdas to an anonymous StatementRule and hands it to the registrar; the
        // registry, not this class, calls matches and parse.
        to.statement(new StatementRule() {
            public boolean matches(Reader line) { return matches.test(line); }
            public Statement parse(Reader line) { return parse.parse(line); }
        });
    }

    private void expression(Predicate<Reader> matches, Parse<Expression> parse) {
        // Same adaptation for expressions.
        to.expression(new ExpressionRule() {
            public boolean matches(Reader line) { return matches.test(line); }
            public Expression parse(Reader line) { return parse.parse(line); }
        });
    }

    private HudManager manager() {
        // The error is raised at run time, on first use; register never calls this, so
        // registration works while the plugin is down.
        HudManager m = manager.get();
        if (m == null) throw notRunning();
        return m;
    }

    private Content content() {
        // Goes through manager(), so it throws the same not-running error when the manager is
        // absent.
        return manager().content();
    }

    /** The name an expression gives, trimmed and lower-cased; nothing is an error. */
    private static String text(Expression e, ExecutionContext ctx) {
        // An unset value is an error rather than an empty name.
        Object v = e.eval(ctx);
        if (v == null)
            throw new ScriptException("Expected a name but got nothing: the value is not set");
        // Lower-cased with Locale.ROOT, so the result does not depend on the server's locale; '
        // Bar' and 'bar' name the same thing.
        return Values.text(v).trim().toLowerCase(Locale.ROOT);
    }

    /** Numbers and strings stay as they are; anything else becomes its text. */
    private static Object plain(Object v) {
        return v instanceof Number || v instanceof String ? v : Values.text(v);
    }

    private static double number(Object value, String what) {
        // numberOrNull gives null for a value that is not a number. NaN and infinity are refused
        // too, so callers always get a finite double. Example message: 'A frame must be a number,
        // not 'x''.
        Double n = Values.numberOrNull(value);
        if (n == null || n.isNaN() || n.isInfinite())
            throw new ScriptException(what + " must be a number, not "
                    + (value == null ? "nothing: the value is not set" : "'" + Values.str(value) + "'"));
        return n;
    }

    /** {@code <number> ticks|seconds|minutes}, seconds by default; a bare duration wears its unit. */
    private static Expression time(Reader r) {
        // The unit word is optional and may be singular or plural; no unit means seconds. The
        // factor is fixed at parse time. Example: '10 ticks' gives 10 × 0.05 = 0.5 seconds, which
        // ticks() turns back into 10.
        Expression amount = r.value();
        double unit = 1;
        if (r.matchWord("ticks") || r.matchWord("tick")) unit = 0.05;
        else if (r.matchWord("minutes") || r.matchWord("minute")) unit = 60;
        else {
            if (!r.matchWord("seconds")) r.matchWord("second");
        }
        double factor = unit;
        return ctx -> {
            Object v = amount.eval(ctx);
            // A duration value gives its own seconds and ignores any unit word read after it; any
            // other value must be a number and is scaled by the unit.
            return v instanceof DurationValue d ? d.seconds() : number(v, "A time") * factor;
        };
    }

    private static long ticks(Object seconds) {
        // The cast holds because the expressions from time() always yield a Double. Zero,
        // negatives and NaN all fail the !(s > 0) check.
        double s = ((Number) seconds).doubleValue();
        if (!(s > 0))
            throw new ScriptException("A time must be more than 0");
        // Capped at 1e8 seconds before scaling so the product stays far inside long range, then
        // rounded and raised to at least 1. Example: 0.01 seconds is 0.2 ticks, rounds to 0 and
        // becomes 1; 2.5 seconds is 50 ticks.
        return Math.max(1, Math.round(Math.min(s, 1e8) * 20));
    }

    private static Hud hud(HudManager m, String name) {
        // Looked up with the name already normalised by text(); an unknown name throws, listing
        // the loaded HUD names.
        Hud h = m.content().huds().get(name);
        if (h == null)
            throw Names.unknown("HUD", name, m.content().huds().keySet(), "");
        return h;
    }

    private static Popup popup(HudManager m, String name) {
        // Same lookup as hud(), against the loaded popups.
        Popup p = m.content().popups().get(name);
        if (p == null)
            throw Names.unknown("popup", name, m.content().popups().keySet(), "");
        return p;
    }

    /** Does {@code act} for every online player the audience names, on the main thread. */
    private void each(ExecutionContext ctx, Expression who, Act act) {
        // The audience is evaluated on the script's thread before the switch; only player lookup
        // and the act run on the main thread. A failing act ends the loop, leaving later players
        // untouched.
        Object w = who == null ? null : who.eval(ctx);
        // Only an audience left out is the script's own player; one written but not set names
        // nobody.
        if (who != null && w == null) return;
        sync(() -> {
            HudManager m = manager();
            for (Player p : players(ctx, w)) act.act(m, p);
            return null;
        });
    }

    /** What {@code ask} reads from the first player the audience names; nothing when none is
     * online. */
    private Object one(ExecutionContext ctx, Expression who, Ask ask) {
        // who is never null here, because every rule that calls one() parses a required audience.
        Object w = who.eval(ctx);
        // An audience that is not set names nobody, rather than the script's own player.
        if (w == null) return null;
        return sync(() -> {
            HudManager m = manager();
            // Returns on the first player; an empty audience falls through to null.
            for (Player p : players(ctx, w)) return ask.ask(m, p);
            return null;
        });
    }

    private static Collection<? extends Player> players(ExecutionContext ctx, Object audience) {
        if (audience == null) {
            // With no audience given, the script's own player is used; a missing or offline player
            // is an error rather than a silent no-op.
            Player p = ctx.playerId == null ? null : Bukkit.getPlayer(ctx.playerId);
            if (p == null)
                throw new ScriptException("For whom? There is no player here; add 'to <player>' ('from <player>' when hiding)");
            return List.of(p);
        }
        if (audience instanceof EntityValue e) {
            // An entity that is not an online player yields an empty list, so the statement does
            // nothing.
            Player p = Bukkit.getPlayer(e.id);
            return p == null ? List.of() : List.of(p);
        }
        String text = Values.str(audience);
        // '*' returns the server's online-player collection as it is.
        if (text.equals("*")) return Bukkit.getOnlinePlayers();
        List<Player> out = new ArrayList<>();
        // Names are comma-separated, trimmed and matched exactly; blanks and offline names are
        // dropped. Example: 'a, ,b' looks up 'a' and 'b'.
        for (String name : text.split(",")) {
            Player p = name.isBlank() ? null : Bukkit.getPlayerExact(name.trim());
            if (p != null) out.add(p);
        }
        return out;
    }

    /**
     * Run {@code work} on the server's main thread and wait up to 30 seconds for it. Runtime
     * failures reach the caller as they are; any other failure becomes a ScriptException, and so
     * does a plugin that is not enabled.
     */
    private static <T> T sync(Callable<T> work) {
        // On the main thread the work runs directly, since waiting on a scheduled future here
        // would block the very thread that must run it.
        if (Bukkit.isPrimaryThread()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ScriptException(String.valueOf(e.getMessage()));
            }
        }
        // The scheduler needs an enabled plugin as the task's owner, looked up by the ADDON name.
        Plugin plugin = Bukkit.getPluginManager().getPlugin(ADDON);
        if (plugin != null && plugin.isEnabled()) {
            Future<T> result = Bukkit.getScheduler().callSyncMethod(plugin, work);
            try {
                return result.get(30, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // Runtime failures from the work, such as a ScriptException for an unknown HUD,
                // are rethrown as they are; any other cause is wrapped.
                if (e.getCause() instanceof RuntimeException re) throw re;
                throw new ScriptException(String.valueOf(e.getCause()));
            } catch (TimeoutException e) {
                // cancel(false) stops the work only if it has not started; work already running
                // still finishes on the main thread after the script has moved on.
                result.cancel(false);
                throw new ScriptException("The server did not get to this HUD line within 30 seconds");
            } catch (CancellationException e) {
                // The scheduler drops the task when HyperHud is disabled while the line waits.
                throw notRunning();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the wait into a script error.
                Thread.currentThread().interrupt();
                throw new ScriptException("Interrupted while waiting for the server");
            }
        }
        // Reached off the main thread when the plugin is missing or not enabled.
        throw notRunning();
    }
}
