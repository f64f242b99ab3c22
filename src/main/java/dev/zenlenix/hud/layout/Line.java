/*
 * Builds one line of HUD text from left to right. move emits space glyphs to carry the pen to each
 * requested x, and add buffers text under the current look, flushing it as a Piece whenever the
 * look changes. Pictures and text runs may be placed at any x; done closes the line.
 */
package dev.zenlenix.hud.layout;

import dev.zenlenix.hud.pack.Drawn;
import dev.zenlenix.hud.pack.Fonts;

import java.util.ArrayList;
import java.util.List;

/**
 * A line of styled pieces with pictures and text placed at pixel offsets; gaps between them are
 * filled with HUD space glyphs.
 */
public final class Line {

    private final List<Piece> out = new ArrayList<>();
    /**
     * The look of whatever is buffered in text; null before the first add.
     */
    private Look look;
    private final StringBuilder text = new StringBuilder();

    /** Where the next piece would start. */
    private int pen;

    /** Draws {@code drawn} with its left edge at {@code x}. */
    public void picture(Drawn drawn, int x, Look how) {
        if (drawn.glyphs().isEmpty()) return;

        Drawn.Glyph last = drawn.glyphs().get(drawn.glyphs().size() - 1);
        int end = last.x() + last.advance();

        move(x);

        // Glyph offsets are relative to the picture's left edge, so the text runs from 0 to end
        // after move. Example: glyphs at 0 and 10, each with advance 8, give end 18; placed at x
        // 50, the pen ends at 68.
        add(how, drawn.text(Fonts.HUD_SPACES, 0, end));

        pen = x + end;
    }

    /** Places a laid-out text run with its left edge at {@code x}. */
    public void text(Text.Run run, int x) {
        if (run.width() == 0) return;

        move(x);

        for (Piece p : run.pieces()) add(p.look(), p.text());

        pen = x + run.width();
    }

    private void move(int x) {
        if (x == pen) return;

        // Reuse the current look for the spaces when it is the non-bold HUD font, so no new piece starts.
        Look spaces = look != null && look.font().equals(Fonts.HUD) && !look.bold() ? look
            : Look.plain(Fonts.HUD, 0xFFFFFF, false);

        add(spaces, Fonts.HUD_SPACES.move(x - pen));
        pen = x;
    }

    private void add(Look how, String what) {
        if (what.isEmpty()) return;

        if (!how.equals(look)) {
            flush();
            look = how;
        }

        text.append(what);
    }

    private void flush() {
        if (text.length() > 0) {
            out.add(new Piece(look, text.toString()));
            text.setLength(0);
        }
    }

    /** Returns the pen to 0 and hands back the finished pieces. */
    public List<Piece> done() {
        move(0);
        flush();
        return List.copyOf(out);
    }
}
