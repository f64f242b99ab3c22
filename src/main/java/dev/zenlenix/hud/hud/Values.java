/*
 * What elements and templates read their values through. HudManager answers it per player and
 * HUD, so an element never needs to know where a value comes from: a script, a built-in such as
 * health, or the defaults in the file.
 */
package dev.zenlenix.hud.hud;

/** The values one element sees while it is drawn. */
public interface Values {

    /** The value of that name (lower case), or null when nothing has it. */
    Object get(String name);

    /** The text a script set for that element in place of its template, or null. */
    String text(String element);

    /** The value of that name as a number; 0 when it is missing or not a number. */
    default double number(String name) {
        return number(get(name));
    }

    /**
     * A value as a number. Values come from YAML, builtins and scripts, so a number may arrive
     * as text ("20"); anything else counts as 0, so that a bar shows empty rather than failing.
     */
    static double number(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }
}
