/*
 * Stand-in for ZenleNix's colour codes: turns & codes, &#rrggbb and <#rrggbb> into the section-sign
 * codes of Minecraft's legacy text (hex as §x§r§r§g§g§b§b).
 */
package dev.zenlenix.lang;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Colors {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})|<#([0-9a-fA-F]{6})>");
    // Colours 0-f, formats k-o, reset r, and x so that &x&r&r&g&g&b&b works as well.
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orxA-FK-ORX])");

    private Colors() {
    }

    public static String apply(String text) {
        String hexed = HEX.matcher(text).replaceAll(match -> {
            String digits = match.group(1) != null ? match.group(1) : match.group(2);
            StringBuilder out = new StringBuilder("\u00a7x");
            for (char digit : digits.toLowerCase(Locale.ROOT).toCharArray()) out.append('\u00a7').append(digit);
            return Matcher.quoteReplacement(out.toString());
        });
        return CODE.matcher(hexed).replaceAll(match -> "\u00a7" + match.group(1).toLowerCase(Locale.ROOT));
    }
}
