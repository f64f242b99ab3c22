/*
 * Records a picture as positioned glyphs in one font and renders it as a string, letting a Spaces
 * instance fill every horizontal gap; the glyph list is copied at construction.
 */
package dev.zenlenix.hud.pack;

import java.util.List;

/**
 * A picture laid out as glyphs of a font, each at its own x with its own advance.
 */
public record Drawn(String font, List<Glyph> glyphs, int width) {

    /** A glyph's code point, left edge and advance. */
    public record Glyph(int code, int x, int advance) {}

    public Drawn {
        glyphs = List.copyOf(glyphs);
    }

    /**
     * The glyphs as text, with {@code spaces} moving the pen from {@code start} to each glyph and
     * finally to {@code end}.
     */
    public String text(Spaces spaces, int start, int end) {
        StringBuilder out = new StringBuilder();

        int pen = start;

        for (Glyph g : glyphs) {
            // Example: glyphs at 0 and 10, each with advance 8, rendered from start 0 to end 18
            // give move(0), glyph, move(2), glyph, move(0).
            out.append(spaces.move(g.x() - pen)).appendCodePoint(g.code());
            pen = g.x() + g.advance();
        }

        return out.append(spaces.move(end - pen)).toString();
    }
}
