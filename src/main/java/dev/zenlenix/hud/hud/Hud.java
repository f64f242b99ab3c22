/*
 * Holds one HUD read from a sheet, with its elements kept in list order.
 */
package dev.zenlenix.hud.hud;

import java.util.List;
import java.util.Map;

/**
 * A HUD, read from a sheet: its anchor, priority, defaults and the elements drawn on it.
 */
public record Hud(
    String name,
    Anchor anchor,
    int priority,
    boolean showOnJoin,
    Template fallback,
    Map<String, Object> defaults,
    List<Element> elements
) {
    /**
     * Scans the elements in order for an exact, case-sensitive name match.
     */
    public boolean has(String element) {
        for (var e : elements) if (e.name.equals(element)) return true;
        return false;
    }
}
