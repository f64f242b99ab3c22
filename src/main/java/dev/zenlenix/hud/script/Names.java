/*
 * Words that scripts use to name things: the error for a name nothing has, which lists what
 * there is so the writer can correct it, and tint colours by code or by Minecraft's colour names.
 */
package dev.zenlenix.hud.script;

import dev.zenlenix.lang.ScriptException;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

final class Names {

    /** Minecraft's sixteen chat colours, by the names the game gives them. */
    private static final Map<String, Integer> COLOURS = Map.ofEntries(
            Map.entry("black", 0x000000), Map.entry("dark_blue", 0x0000AA),
            Map.entry("dark_green", 0x00AA00), Map.entry("dark_aqua", 0x00AAAA),
            Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA),
            Map.entry("gold", 0xFFAA00), Map.entry("gray", 0xAAAAAA),
            Map.entry("dark_gray", 0x555555), Map.entry("blue", 0x5555FF),
            Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF),
            Map.entry("red", 0xFF5555), Map.entry("light_purple", 0xFF55FF),
            Map.entry("yellow", 0xFFFF55), Map.entry("white", 0xFFFFFF));

    private Names() {}

    /**
     * "There is no HUD 'x'; there are: a, b". {@code where} follows the name, such as
     * " in HUD 'main'"; the known names keep the order they are given in.
     */
    static ScriptException unknown(String kind, String name, Collection<String> known, String where) {
        return new ScriptException("There is no " + kind + " '" + name + "'" + where
                + (known.isEmpty() ? "; there are none" : "; there are: " + String.join(", ", known)));
    }

    /** A tint colour: "#rrggbb", the same without '#', or a colour name such as dark_red. */
    static int colour(String written) {
        String text = written == null ? "" : written.trim().toLowerCase(Locale.ROOT);
        Integer named = COLOURS.get(text);
        if (named != null) {
            return named;
        }
        String hex = text.startsWith("#") ? text.substring(1) : text;
        // Six digits exactly: a tint has no alpha, and a short form would be a guess.
        if (hex.matches("[0-9a-f]{6}")) {
            return Integer.parseInt(hex, 16);
        }
        throw new ScriptException("'" + written + "' is not a colour; write \"#ff8800\" or one of "
                + "black, dark_blue, dark_green, dark_aqua, dark_red, dark_purple, gold, gray, "
                + "dark_gray, blue, green, aqua, red, light_purple, yellow, white");
    }
}
