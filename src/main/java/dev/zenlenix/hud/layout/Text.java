/*
 * Parses legacy section-sign formatting through a single walker, read, which tracks a colour and
 * five style flags and calls back once per visible code point. run turns those callbacks into
 * merged pieces for a font and sums their advances. plainWidth only sums advances, asking a
 * caller-supplied lookup first.
 */
package dev.zenlenix.hud.layout;

import dev.zenlenix.hud.hud.Template;
import dev.zenlenix.hud.pack.Fonts;
import dev.zenlenix.hud.pack.VanillaFont;
import dev.zenlenix.lang.Colors;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Lays out formatted text as styled pieces and measures its width.
 */
public final class Text {

    private Text() {}

    /** A run laid out as pieces, with its total advance. */
    public record Run(List<Piece> pieces, int width) {}

    /**
     * The sixteen legacy colours, indexed by the hex digit that follows the section sign.
     */
    private static final int[] COLOURS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
        0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
        0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    /**
     * Lays one run out through {@code font}. A character the font lacks is drawn as '?', or
     * dropped if the font lacks that too.
     */
    public static Run run(String text, Fonts.TextFont font, boolean shadow) {
        List<Piece> out = new ArrayList<>();
        int[] width = {0};

        read(text, (raw, colour, looks) -> {
            // A code of 0 means there is nothing to draw; read never passes code points below
            // 0x20, so 0 cannot be a real character here.
            int code = font.has(raw) ? raw : font.has('?') ? '?' : 0;

            if (code == 0) return;

            Look look = new Look(font.id(), colour, looks[0], looks[1], looks[2], looks[3],
                looks[4], shadow);

            // Width counts the substituted code, so a replaced character adds the advance of '?'.
            width[0] += font.advance(code, looks[0]);

            int last = out.size() - 1;
            if (last >= 0 && out.get(last).look().equals(look))
                out.set(last, new Piece(look, out.get(last).text() + Character.toString(code)));
            else
                out.add(new Piece(look, Character.toString(code)));
        });

        return new Run(List.copyOf(out), width[0]);
    }

    /**
     * Width of {@code text} using {@code own} for known advances, falling back to the vanilla
     * font where it answers -10000. Bold adds one pixel per glyph.
     */
    public static int plainWidth(String text, IntUnaryOperator own) {
        int[] width = {0};

        read(text, (raw, colour, looks) -> {
            int known = own.applyAsInt(raw);
            int advance = known != -10_000 ? known : VanillaFont.get().plainAdvance(raw);

            // Example: a bold glyph with advance 5 adds 6.
            width[0] += advance + (looks[0] ? 1 : 0);
        });

        return width[0];
    }

    private interface Letter {
        void at(int code, int colour, boolean[] looks);
    }

    /** Walks "§" formatting codes and hands every glyph over with the colour and looks standing over it. */
    private static void read(String text, Letter each) {
        if (text == null || text.isEmpty()) return;

        String t = Colors.apply(text);
        int colour = 0xFFFFFF;
        boolean[] looks = new boolean[5];

        for (int i = 0; i < t.length();) {
            int raw = t.codePointAt(i);
            i += Character.charCount(raw);

            // A section sign that is the last character has no code after it, so it is drawn as an
            // ordinary glyph.
            if (raw != '\u00A7' || i >= t.length()) {
                // Template's stand-ins come out as '&' and '<'. Other control characters and DEL
                // are dropped without a callback.
                if (raw == Template.AMPERSAND) raw = '&';
                else if (raw == Template.LESS) raw = '<';

                if (raw >= 0x20 && raw != 0x7F) each.at(raw, colour, looks);

                continue;
            }

            char next = Character.toLowerCase(t.charAt(i));
            i++;

            // The digits 0-9 and a-f select a colour; any other character at or below 'f' gets -1
            // from Character.digit. A colour code also clears all style flags.
            int code = next <= 'f' ? Character.digit(next, 16) : -1;

            if (code >= 0) {
                colour = COLOURS[code];
                looks = new boolean[5];

                continue;
            }

            // §x§R§R§G§G§B§B hex colour
            if (next == 'x' && i + 12 <= t.length()) {
                StringBuilder hex = new StringBuilder();

                // The digits sit at every other position after the x: for §x§f§f§0§0§0§0 they are
                // read from i+1, i+3 up to i+11, giving ff0000, and i then skips those 12
                // characters.
                for (int d = 0; d < 6; d++) hex.append(t.charAt(i + d * 2 + 1));

                try {
                    colour = Integer.parseInt(hex.toString(), 16);
                    looks = new boolean[5];
                    i += 12;

                    continue;
                } catch (NumberFormatException ignored) {}
            }

            // A malformed hex sequence falls through to here. Since x is neither r nor a format
            // letter, only §x is consumed, and the pairs after it are read as ordinary codes.
            if (next == 'r') {
                colour = 0xFFFFFF;
                looks = new boolean[5];

                continue;
            }

            int format = "lonmk".indexOf(next);
            if (format >= 0) {
                // A fresh array is made rather than written in place, so an array already handed
                // to a callback keeps its values. The index order l, o, n, m, k matches Look's
                // bold, italic, underlined, struck and hidden.
                looks = looks.clone();
                looks[format] = true;
            }
        }
    }
}
