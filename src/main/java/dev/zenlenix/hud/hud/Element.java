/*
 * Every element turns the values and a beat into a state object, and draw takes that same object
 * back and casts it to what its own state returned. That is an Integer frame or step for Picture,
 * Bar and Icons, a Shown for Icon, and a String for Words, so a state must only reach the draw of
 * the element that made it. Positions, pictures and looks are fixed when an element is built, and
 * only the state changes between calls. Amount supplies numbers, either written down or looked up
 * by name, and Range decides which Icon case a value picks.
 */
package dev.zenlenix.hud.hud;

import dev.zenlenix.hud.layout.Line;
import dev.zenlenix.hud.layout.Look;
import dev.zenlenix.hud.layout.Text;
import dev.zenlenix.hud.pack.Drawn;
import dev.zenlenix.hud.pack.Fonts;
import dev.zenlenix.hud.pack.Image;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One thing drawn on a HUD.
 *
 * <p>Each element works out a state from the {@link Values} and the current {@link Beat}, and
 * draws that state onto a {@link Line}. The kinds are nested classes here:
 *
 * <ul>
 *   <li>an <b>image</b>: one picture, possibly animated.</li>
 *   <li>a <b>bar</b>: a picture filled in steps to show a value against a maximum, with an
 *       optional background.</li>
 *   <li>an <b>icon</b>: one of several pictures, chosen by which range the value falls in.</li>
 *   <li>an <b>icons</b>: a row of pictures that fill with the value, each full, half or empty.</li>
 *   <li>a <b>text</b>: a template filled from the values and printed in a font.</li>
 * </ul>
 */
public abstract class Element {

    /** The name a sheet gives the element, so that an override can find it: {@code health}. */
    public final String name;

    /** Whether it is hidden. */
    public final boolean hidden;

    protected Element(String name, boolean hidden) {
        this.name = name;
        this.hidden = hidden;
    }

    /**
     * What this element is, as it stands now, under these values.
     *
     * @param beat the tick and frame interval that animations are timed against
     */
    public abstract Object state(Values values, Beat beat);

    /** Draws a state this element produced onto the line. */
    public abstract void draw(Object state, Line line);

    /** The tick and frame interval that animations are timed against. */
    public record Beat(long tick, int every) {}

    /** How a box is placed relative to its x. */
    public enum Align {

        LEFT, CENTER, RIGHT;

        /** Where a box of the given width must start so that it is aligned at {@code anchor}. */
        public int left(int anchor, int width) {
            // Integer division rounds toward zero, so CENTER with anchor 100 starts a box of width
            // 15 at 93 and a box of width 16 at 92.
            return switch (this) {
                case LEFT -> anchor;
                case CENTER -> anchor - width / 2;
                case RIGHT -> anchor - width;
            };
        }
    }

    /** A picture, drawn frame by frame as its animation goes. */
    static final class Picture extends Element {

        /**
         * Indexed by the number Image.frameAt returns, so it must hold a frame for every number
         * that call can give.
         */
        private final List<Drawn> frames;
        private final Image image;
        private final Look look;
        private final int x;

        Picture(String name, boolean hidden, Image image, List<Drawn> frames, int x, Look look) {
            super(name, hidden);
            this.image = image;
            this.frames = frames;
            this.x = x;
            this.look = look;
        }

        @Override
        public Object state(Values values, Beat beat) {
            // The state is only the frame number, boxed as an Integer; the values are not
            // consulted at all.
            return image.frameAt(beat.tick(), beat.every());
        }

        @Override
        public void draw(Object frame, Line line) {
            // The cast undoes the boxing done in state, and a frame number outside the list makes
            // get throw.
            line.picture(frames.get((Integer) frame), x, look);
        }
    }

    /**
     * A picture filled in steps to show a value out of a maximum.
     *
     * <p>The background, if any, is drawn first and the filling for the current step over it.
     * {@code steps} says how finely the filling is measured.
     */
    static final class Bar extends Element {

        private final Amount max;
        /** The background picture, or nothing. */
        private final Drawn back;
        /** Where the background is drawn. */
        private final int backX;
        private final Amount value;
        private final Look look;

        /** What the bar shows at each of its steps, from empty to full. */
        private final List<Drawn> steps;
        private final int x;

        Bar(String name, boolean hidden, Drawn back, int backX, List<Drawn> steps, int x,
            Amount value, Amount max, Look look) {
            super(name, hidden);
            this.back = back;
            this.backX = backX;
            this.steps = steps;
            this.x = x;
            this.value = value;
            this.max = max;
            this.look = look;
        }

        @Override
        public Object state(Values values, Beat beat) {
            // Index 0 of steps is the empty drawing and steps.size() - 1 the full one, so the step
            // found here is both the state and the index that draw uses.
            return step(value.of(values), max.of(values), steps.size() - 1);
        }

        /** What a value is out of a maximum, as the step it lands on. */
        static int step(double value, double max, int last) {
            // Written as a negation so that a NaN value or maximum also gives 0, as does a maximum
            // of zero or below.
            if (!(max > 0 && value > 0)) return 0;
            // A value at or over the maximum clamps to the full step, and the rounded middle is
            // held between 1 and last - 1. With last 10 and max 100, value 1 rounds to 0 and is
            // lifted to 1, value 99 rounds to 10 and is held to 9, and value 50 gives 5. With last
            // 1, Math.min gives 0 and Math.max lifts it to 1, so any value between zero and the
            // maximum shows full.
            if (value >= max) return last;
            // Never an empty bar until it is truly empty, and never a full one until it is full.
            return Math.max(1, Math.min(last - 1, (int) Math.round(value / max * last)));
        }

        @Override
        public void draw(Object step, Line line) {
            // The background is drawn before the filling, so the filling lies over it.
            if (back != null)
                // The background keeps its own colours: it is drawn in white unless the look
                // already is.
                line.picture(back, backX, look.colour() == 0xFFFFFF ? look
                    : Look.plain(look.font(), 0xFFFFFF, look.shadow()));
            line.picture(steps.get((Integer) step), x, look);
        }
    }

    /**
     * A row of pictures that fill with the value, such as the hearts under the hotbar.
     *
     * <p>Unlike an icon, every picture is on the screen at once: each of them is {@code full},
     * {@code half} or {@code empty}, decided by where its own share of the row falls.
     */
    static final class Icons extends Element {

        private final Amount max;
        private final Drawn empty, full, half;
        private final Look look;
        /** How many icons are in the row. */
        private final int count;
        private final Amount value;
        /** Where each one lands. */
        private final int[] xs;

        Icons(String name, boolean hidden, int count, Drawn full, Drawn half, Drawn empty, int[] xs,
              Amount value, Amount max, Look look) {
            super(name, hidden);
            this.count = count;
            this.full = full;
            this.half = half;
            this.empty = empty;
            this.xs = xs;
            this.value = value;
            this.max = max;
            this.look = look;
        }

        @Override
        public Object state(Values values, Beat beat) {
            // The last step is the icon count, or twice the count when there is a half picture, so
            // that each half picture stands for exactly one step.
            return Bar.step(value.of(values), max.of(values), half == null ? count : count * 2);
        }

        @Override
        public void draw(Object step, Line line) {
            // With a half picture, each icon counts for two steps.
            int filled = (Integer) step;
            // With halves, icon i covers steps 2i and 2i+1. For ten icons at step 7, icons 0 to 2
            // are full because 1, 3 and 5 are below 7. Icon 3 is half because 7 is not below 7 but
            // 6 is. The remaining icons are empty.
            for (int i = 0; i < count; i++) {
                var drawn = half == null
                    ? (i < filled ? full : empty)
                    : (i * 2 + 1 < filled ? full : i * 2 < filled ? half : empty);
                // Without an empty picture, unfilled icons are left out.
                if (drawn != null) line.picture(drawn, xs[i], look);
            }
        }
    }

    /** One of several pictures, chosen by the first range the value falls in. */
    static final class Icon extends Element {

        /** One case; no image means nothing is drawn for it. */
        record Case(Range range, Image image, List<Drawn> frames, int x) {}

        private final List<Case> cases;
        private final Amount value;
        private final Look look;

        Icon(String name, boolean hidden, List<Case> cases, Amount value, Look look) {
            super(name, hidden);
            this.cases = cases;
            this.value = value;
            this.look = look;
        }

        /** Which case is showing, and which frame of its animation. */
        private record Shown(int which, int frame) {}

        @Override
        public Object state(Values values, Beat beat) {
            // The raw value is used, so that a case written as a word can match a value that is
            // text rather than a number.
            var value = this.value.raw(values);
            for (int i = 0; i < cases.size(); i++) {
                var c = cases.get(i);
                // Cases are tried in list order and the first match returns, so a later
                // overlapping case is never reached. A case without a picture still stops the
                // search, with frame 0.
                if (c.range.has(value))
                    return new Shown(i, c.image == null ? 0 : c.image.frameAt(beat.tick(), beat.every()));
            }
            // The index -1 marks that no case matched, and draw checks for it before indexing
            // cases.
            return new Shown(-1, 0);
        }

        @Override
        public void draw(Object shown, Line line) {
            // Nothing when no case matched, or the matching case has no picture.
            var s = (Shown) shown;
            if (s.which < 0 || cases.get(s.which).image == null) return;
            var current = cases.get(s.which);
            // Each case carries its own frames and x, which were aligned by its own width when it
            // was read.
            line.picture(current.frames.get(s.frame), current.x, look);
        }
    }

    /** A line of text, filled from a template unless an override is set under the element's name. */
    static final class Words extends Element {

        private final Fonts.TextFont font;
        private final Align align;
        private final boolean shadow;
        private final int x;
        private final Template text;

        Words(String name, boolean hidden, Template text, Fonts.TextFont font, int x,
              Align align, boolean shadow) {
            super(name, hidden);
            this.text = text;
            this.font = font;
            this.x = x;
            this.align = align;
            this.shadow = shadow;
        }

        @Override
        public Object state(Values values, Beat beat) {
            // Text set under this element's name replaces the template.
            var written = values.text(name);
            // An override is returned as it is, without passing through the template.
            return written != null ? written : text.fill(values);
        }

        @Override
        public void draw(Object said, Line line) {
            // The run is built on every draw because its width, which the alignment needs, depends
            // on the text just produced.
            var run = Text.run((String) said, font, shadow);
            // x is already in anchor units, so only the alignment against the run's width is done
            // here.
            line.text(run, align.left(x, run.width()));
        }
    }

    /**
     * A number read out of the values, or one written down.
     *
     * <p>{@code {health}} and {@code health} are the same thing.
     */
    public static final class Amount {

        private final Double fixed;
        private final String name;

        public Amount(Object written) {
            // A Number is kept as a fixed value, and anything else is turned into text and fixed
            // only if it parses. So 12 and "12" are both fixed at 12.0, while "{Health}" fails to
            // parse and falls to the name.
            fixed = written instanceof Number n ? n.doubleValue() : tryParse(String.valueOf(written).trim());
            var key = String.valueOf(written).trim().toLowerCase(Locale.ROOT);
            // Braces are stripped after trimming and lowercasing, so "{ Health }" and "health"
            // both give the name health.
            name = key.startsWith("{") && key.endsWith("}") ? key.substring(1, key.length() - 1).trim() : key;
        }

        private static Double tryParse(String text) {
            try {
                // Double.valueOf also accepts forms such as 1e3, so those are fixed numbers too.
                return Double.valueOf(text);
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }

        /** The value as it is, without turning it into a number. */
        Object raw(Values values) {
            // A fixed amount wins over any value stored under the same name.
            return fixed != null ? fixed : values.get(name);
        }

        /** The value as a number. */
        double of(Values values) {
            return fixed != null ? fixed : values.number(name);
        }
    }

    /**
     * A case to match a value against: a span such as {@code 0-20}, a side such as {@code >=5},
     * {@code else}, or a bare word or number that the value must equal.
     */
    public static final class Range {

        /**
         * Matches two numbers, each optionally negative and decimal, joined by a dash with
         * optional spaces, such as "0-20", "-5 - 10" or "1.5-2".
         */
        private static final Pattern SPAN = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*-\\s*(-?\\d+(?:\\.\\d+)?)");
        /**
         * Matches a comparison sign with an optional '=' before one number, such as ">=5" or "<
         * 2.5".
         */
        private static final Pattern SIDE = Pattern.compile("([<>]=?)\\s*(-?\\d+(?:\\.\\d+)?)");
        /** The lower end of a span, or the number a side compares with. */
        private double low = Double.NaN;
        /** Whether a span has whole ends, so that the value is rounded down before comparing. */
        private boolean whole;

        /** The comparison of a side, or nothing. */
        private String sign;

        private final String text;
        private double high = Double.NaN;

        public Range(String written) {
            text = written.trim();
            // matches() needs the whole text to fit, and a span is tried before a side. If neither
            // fits, empty text or text starting with < or > is refused. Anything else, such as
            // else, a word or a plain number, is kept as an equality case with sign null and high
            // NaN.
            var span = SPAN.matcher(text);
            var side = SIDE.matcher(text);
            if (span.matches()) {
                low = Double.parseDouble(span.group(1));
                high = Double.parseDouble(span.group(2));
                // Only ends that are whole and written without a dot round the value down. With
                // value 20.7, "0-20" compares 20 and matches, while "0.0-20.0" compares 20.7 and
                // does not.
                whole = low == Math.rint(low) && high == Math.rint(high) && text.indexOf('.') < 0;
                // Reversed ends are refused while reading, so low <= high holds for every span
                // that is built.
                if (low > high)
                    throw new Fonts.CannotDraw("the range '" + text + "' goes backwards");
            } else if (side.matches()) {
                // For a side, high stays NaN and sign records the comparison.
                sign = side.group(1);
                low = Double.parseDouble(side.group(2));
            } else if (text.isEmpty() || text.startsWith("<") || text.startsWith(">"))
                throw new Fonts.CannotDraw("'" + text + "' is not a range such as 0-20, \">=5\" or else");
        }

        /** Whether the value falls inside. */
        public boolean has(Object value) {
            // else matches anything, null included, before any conversion is tried.
            if (text.equalsIgnoreCase("else")) return true;
            // This branch covers either a side or a span, and a NaN in high is what tells a side
            // from a span.
            if (sign != null || !Double.isNaN(high)) {
                var number = Values.number(value);
                // Rounding down affects spans only, since whole is only ever set for them, so
                // sides compare the number unrounded.
                var compared = whole ? Math.floor(number) : number;
                return sign == null
                    ? compared >= low && compared <= high
                    : switch (sign) {
                    case "<" -> number < low;
                    case "<=" -> number <= low;
                    case ">" -> number > low;
                    default -> number >= low;
                };
            }
            // A bare word or number matches a value equal to it.
            if (value instanceof Number number) {
                try {
                    // A numeric value is compared with the text as a number, so text such as "5"
                    // or "5.0" matches 5. Text that is not a number gives false.
                    return number.doubleValue() == Double.parseDouble(text);
                } catch (NumberFormatException notANumber) {
                    return false;
                }
            }
            // Any other value matches when its text equals the case's text, ignoring case, and a
            // null value never matches here.
            return value != null && value.toString().equalsIgnoreCase(text);
        }
    }
}
