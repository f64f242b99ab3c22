/* Stand-in for ZenleNix's value helpers: how a script shows a value, and reading numbers. */
package dev.zenlenix.lang;

import dev.zenlenix.runtime.DurationValue;
import dev.zenlenix.runtime.EntityValue;

import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class Values {

    /** What a script writes as a number; the Reader reads number words with it too. */
    public static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private Values() {
    }

    /** The text a script shows for a value. */
    public static String text(Object value) {
        if (value == null) return "nothing";
        if (value instanceof Number number) return formatNumber(number.doubleValue());
        if (value instanceof Collection<?> list)
            return list.stream().map(Values::text).collect(Collectors.joining(", "));
        if (value instanceof EntityValue entity) return entity.name();
        if (value instanceof DurationValue duration)
            return formatNumber(duration.seconds()) + (duration.seconds() == 1 ? " second" : " seconds");
        return value.toString();
    }

    /** A value as a string; the same as what the script shows. */
    public static String str(Object value) {
        return text(value);
    }

    /** A Number, or a text that is written as a number, else null. */
    public static Double numberOrNull(Object value) {
        if (value instanceof Number number) return number.doubleValue();
        if (value instanceof String text && NUMBER.matcher(text.trim()).matches())
            return Double.valueOf(text.trim());
        return null;
    }

    /** Whole numbers without ".0"; others as Java writes a double. */
    public static String formatNumber(double number) {
        if (number == Math.rint(number) && Math.abs(number) < 1e15) return Long.toString((long) number);
        return Double.toString(number);
    }
}
