/*
 * Resolves built-in variable names to values for one player. Most values are read straight from
 * Bukkit on every call. "money" and "currency.<coin>" go through keep, a one-second cache per
 * player and name held in `kept` until forget drops it. Money reaches Vault only by reflection,
 * and the economy lookup is itself retried at most once a second.
 */
package dev.zenlenix.hud.hud;

import dev.zenlenix.api.ZenleNixAPI;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The built-in variables, and the bridge to anything holding money.
 *
 * <p>Money goes through Vault's {@code Economy} by reflection, so a server without
 * Vault or without an economy on it gives {@code 0}. Armour is looked up under both
 * {@code ARMOR} and {@code GENERIC_ARMOR}.
 */
public final class Builtins {

    /**
     * Every built-in variable name.
     */
    public static final List<String> NAMES = List.of(
            "health", "max_health", "health_percent",
            "absorption", "food", "saturation", "armour", "air", "max_air", "air_percent",
            "level", "xp", "total_xp",
            "ping", "name", "display_name", "world", "gamemode", "x", "y", "z",
            "online", "max_online", "time", "money");

    /**
     * How long an asked value is kept before it is asked again.
     */
    private static final long KEEP_MILLIS = 1_000;

    /**
     * A value that was asked for and when.
     *
     * @param at When it was asked, in milliseconds.
     */
    private record Kept(Object value, long at) {}

    /**
     * A value to be asked for.
     */
    private interface Ask { Object ask(); }

    /**
     * Whatever has been asked for, per player.
     */
    private final Map<UUID, Map<String, Kept>> kept = new HashMap<>();

    /** Armour, under either of the names the API has given it, or {@code null}. */
    private final Attribute armour = attribute("ARMOR", "GENERIC_ARMOR");

    /** Vault's economy, and the method on it that asks for a balance - both reflective. */
    private Object economy;
    /**
     * Null whenever no economy was found or the lookup failed; money then returns 0.
     */
    private Method balance;
    /**
     * Starts at 0, so the first call to money always looks the economy up.
     */
    private long economyLooked;

    /**
     * The first of the given attributes that this server has.
     *
     * @param names The names to try, in order.
     * @return The attribute, or {@code null}.
     */
    private static Attribute attribute(String... names) {
        // Names are tried in order. A name this server lacks throws, which is ignored, and the
        // first one found wins.
        for (String name : names)
            try {
                return (Attribute) Attribute.class.getField(name).get(null);
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        return null;
    }

    /**
     * Drops what was asked for a player.
     *
     * @param player The player.
     */
    public void forget(UUID player) {
        // Without this, a player's kept values stay in the map for as long as this object lives.
        kept.remove(player);
    }

    /**
     * The value of a variable, or {@code null} for a name that is not a built-in.
     *
     * <p>Money and currencies are asked for at most once a second per player.
     *
     * @param p The player.
     * @param name The name, {@code currency.<coin>} included.
     * @return The value, or {@code null} if it is not a built-in variable.
     */
    public Object get(Player p, String name) {
        // Names that match no case fall to default. "armor" is accepted here even though NAMES
        // lists only "armour".
        switch (name) {
            case "health" -> {
                return p.getHealth();
            }
            case "max_health" -> {
                return p.getMaxHealth();
            }
            case "health_percent" -> {
                return percent(p.getHealth(), p.getMaxHealth());
            }
            case "absorption" -> {
                return p.getAbsorptionAmount();
            }
            case "food" -> {
                return p.getFoodLevel();
            }
            case "saturation" -> {
                // The float is widened so the value comes back as a Double like the other
                // decimals.
                return (double) p.getSaturation();
            }
            case "armour", "armor" -> {
                AttributeInstance a = armour == null ? null : p.getAttribute(armour);
                // Gives 0.0 when the server has neither attribute name or the player has no such
                // attribute.
                return a == null ? 0d : a.getValue();
            }
            case "air" -> {
                // Any negative remaining air is shown as 0.
                return Math.max(0, p.getRemainingAir());
            }
            case "max_air" -> {
                return p.getMaximumAir();
            }
            case "air_percent" -> {
                return percent(p.getRemainingAir(), p.getMaximumAir());
            }
            case "level" -> {
                return p.getLevel();
            }
            case "xp" -> {
                // getExp is the progress toward the next level as a fraction, so 0.25 becomes
                // 25.0.
                return p.getExp() * 100d;
            }
            case "total_xp" -> {
                return p.getTotalExperience();
            }
            case "ping" -> {
                return p.getPing();
            }
            case "name" -> {
                return p.getName();
            }
            case "display_name" -> {
                return p.getDisplayName();
            }
            case "world" -> {
                return p.getWorld().getName();
            }
            case "gamemode" -> {
                // For example, SURVIVAL becomes "survival".
                return p.getGameMode().name().toLowerCase(Locale.ROOT);
            }
            case "x" -> {
                return p.getLocation().getBlockX();
            }
            case "y" -> {
                return p.getLocation().getBlockY();
            }
            case "z" -> {
                return p.getLocation().getBlockZ();
            }
            case "online" -> {
                return Bukkit.getOnlinePlayers().size();
            }
            case "max_online" -> {
                return Bukkit.getMaxPlayers();
            }
            case "time" -> {
                // World tick 0 is 6am, and a game hour 1000 ticks.
                long ticks = p.getWorld().getTime();
                // Tracing the formula: tick 13500 gives (13 + 6) % 24 = 19 and 500 * 60 / 1000 =
                // 30, so "19:30". Tick 18000 wraps to "00:00".
                return String.format(Locale.ROOT, "%02d:%02d",
                        (ticks / 1000 + 6) % 24, (ticks % 1000) * 60 / 1000);
            }
            case "money" -> {
                return keep(p, name, () -> money(p));
            }
            default -> {
                // "currency.gold" asks for the balance of "gold" and is cached under the full
                // name. Any other unknown name gives null.
                return name.startsWith("currency.")
                        ? keep(p, name, () -> ZenleNixAPI.balance(p.getUniqueId(), name.substring("currency.".length())))
                        : null;
            }
        }
    }

    /**
     * A percentage, kept between 0 and 100.
     *
     * @param amount Whatever is left.
     * @param max The maximum.
     * @return The percentage, between 0 and 100; 0 when the maximum is not positive.
     */
    private static double percent(double amount, double max) {
        // 15 of 20 gives 75.0; 25 of 20 is held at 100; a negative amount gives 0; a maximum of 0
        // or less gives 0.
        return max <= 0 ? 0 : Math.max(0, Math.min(100, amount * 100 / max));
    }

    /**
     * Asks for a value and remembers it for a second per player and name.
     *
     * @param p The player the value is about.
     * @param name The name the value is kept under.
     * @param ask How to ask for it.
     * @return The answer, kept or just asked; {@code 0} when asking failed.
     */
    private Object keep(Player p, String name, Ask ask) {
        // A player's map is made on first use and lives until forget.
        Map<String, Kept> mine = kept.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>());
        Kept have = mine.get(name);
        long now = System.currentTimeMillis();
        // A value is asked again when there is none, when it is a second or more old, or when the
        // clock has gone backwards. With at = 1000, a call at 1999 reuses the value and a call at
        // 2000 asks again.
        if (have == null || now - have.at >= KEEP_MILLIS || now < have.at) {
            Object value;
            try {
                value = ask.ask();
            } catch (RuntimeException | LinkageError asker) {
                // The failure is cached as Integer 0 for a second, like any other answer, so a
                // failing asker is not called on every request.
                value = 0;
            }
            have = new Kept(value, now);
            mine.put(name, have);
        }
        return have.value;
    }

    /**
     * Vault's balance for a player; the economy itself is looked up at most once a
     * second.
     *
     * @param p The player.
     * @return The balance, or {@code 0} when there is no economy or asking fails.
     */
    private Object money(Player p) {
        long now = System.currentTimeMillis();
        // Uses the same rule as keep, including the guard against the clock going backwards.
        if (now - economyLooked >= KEEP_MILLIS || now < economyLooked) {
            // The time is set before trying, so a failed lookup also waits a full second before it
            // is retried.
            economyLooked = now;
            try {
                Plugin vault = Bukkit.getPluginManager().getPlugin("Vault");
                if (vault != null) {
                    // The type is loaded through Vault's class loader, so that it is the same
                    // Economy type Vault registered with the services manager.
                    Class<?> type = Class.forName("net.milkbowl.vault.economy.Economy", true,
                            vault.getClass().getClassLoader());
                    economy = Bukkit.getServicesManager().load(type);
                    // When no provider is registered, balance becomes null, and money gives 0
                    // until a later lookup finds one.
                    balance = economy == null ? null
                            : type.getMethod("getBalance", OfflinePlayer.class);
                }
            } catch (ReflectiveOperationException | LinkageError reflective) {
                balance = null;
            }
        }
        if (balance == null) return 0;
        try {
            // Gives whatever getBalance returns, boxed. Runtime failures thrown by invoke are not
            // caught here; they reach keep, which also turns them into 0.
            return balance.invoke(economy, p);
        } catch (ReflectiveOperationException reflective) {
            return 0;
        }
    }
}
