/*
 * Stand-in for ZenleNix's addon API: the statement and expression rules and event names addons
 * register, firing an event, and the ledger of coins.
 */
package dev.zenlenix.api;

import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Node.Statement;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.EntityValue;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ZenleNixAPI {

    public interface StatementRule {
        boolean matches(Reader reader);

        Statement parse(Reader reader);
    }

    public interface ExpressionRule {
        boolean matches(Reader reader);

        Expression parse(Reader reader);
    }

    /** A registration and the addon it belongs to, so that unregister finds it. */
    record Entry<T>(String addon, T value) {
    }

    // Registered from the main thread, read by script threads; kept in the order registered.
    static final List<Entry<StatementRule>> STATEMENTS = new CopyOnWriteArrayList<>();
    static final List<Entry<ExpressionRule>> EXPRESSIONS = new CopyOnWriteArrayList<>();
    private static final List<Entry<String>> EVENTS = new CopyOnWriteArrayList<>();
    /** Balances by player id and coin. */
    private static final Map<String, Double> LEDGER = new ConcurrentHashMap<>();

    private ZenleNixAPI() {
    }

    public static void registerStatement(String addon, StatementRule rule) {
        STATEMENTS.add(new Entry<>(addon, rule));
    }

    public static void registerExpression(String addon, ExpressionRule rule) {
        EXPRESSIONS.add(new Entry<>(addon, rule));
    }

    public static void registerEvent(String addon, String[] names) {
        for (String name : names) EVENTS.add(new Entry<>(addon, name));
    }

    public static void unregister(String addon) {
        STATEMENTS.removeIf(entry -> entry.addon().equals(addon));
        EXPRESSIONS.removeIf(entry -> entry.addon().equals(addon));
        EVENTS.removeIf(entry -> entry.addon().equals(addon));
    }

    /** A one-line script has no event handlers, so firing an event shows that it happened. */
    public static void fire(String event, Object value, Map<String, Object> variables, UUID player) {
        System.out.println("[ZenleNix] Event '" + event + "' fired with " + Values.text(value) + " for "
                + (player == null ? "no player" : new EntityValue(player).name()));
    }

    public static double balance(UUID player, String coin) {
        return LEDGER.getOrDefault(key(player, coin), 0.0);
    }

    public static void setBalance(UUID player, String coin, double amount) {
        LEDGER.put(key(player, coin), amount);
    }

    private static String key(UUID player, String coin) {
        return player + " " + coin.toLowerCase(Locale.ROOT);
    }
}
