package dev.zenlenix.hud.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A text with {@code {name}} or {@code {name:digits}} places into which values are filled in.
 */
public final class Template {
    private record Part(String text, String name, int digits) {
    }

    /**
     * Stand-ins for {@code &} and {@code <} in filled values, so that colouring leaves them alone.
     */
    public static final char AMPERSAND = '\u0001';
    public static final char LESS = '\u0002';

    /**
     * A value shown as plain text: its {@code &} and {@code <} are escaped and section signs removed.
     */
    public record Literal(String text) {
        @Override
        public String toString() {
            return text;
        }
    }

    private final List<Part> parts = new ArrayList<>();

    public Template(String text) {
        int from = 0;
        while (true) {
            int open = text.indexOf('{', from);
            int close = open < 0 ? -1 : text.indexOf('}', open);
            if (close < 0) {
                parts.add(new Part(text.substring(from), null, -1));
                return;
            }
            String inside = text.substring(open + 1, close).trim();
            int digits = -1;
            int colon = inside.lastIndexOf(':');
            String places = inside.substring(colon + 1).trim();
            if (colon > 0 && places.matches("[0-6]")) {
                digits = places.charAt(0) - '0';
                inside = inside.substring(0, colon).trim();
            }
            parts.add(new Part(text.substring(from, open), inside.toLowerCase(Locale.ROOT), digits));
            from = close + 1;
        }
    }

    public String fill(Values values) {
        StringBuilder out = new StringBuilder();
        for (Part p : parts) {
            out.append(p.text);
            if (p.name == null) continue;
            Object v = values.get(p.name);
            if (v instanceof Number n) out.append(number(n.doubleValue(), p.digits));
            else if (v instanceof Literal l)
                out.append(l.text.replace('&', AMPERSAND).replace('<', LESS).replace("§", ""));
            else if (v != null) out.append(v);
        }
        return out.toString();
    }

    /**
     * Formats a number with the given digits, or where digits is negative, as a whole number or with
     * up to two decimals.
     */
    public static String number(double n, int digits) {
        if (!Double.isFinite(n)) return "0";
        if (digits >= 0) {
            String s = String.format(Locale.ROOT, "%." + digits + "f", n);
            return s.matches("-0(\\.0*)?") ? s.substring(1) : s;
        }
        if (n == Math.rint(n) && Math.abs(n) < 1e15) return Long.toString((long) n);
        String s = String.format(Locale.ROOT, "%.2f", n).replaceAll("\\.?0+$", "");
        return s.equals("-0") ? "0" : s;
    }
}
