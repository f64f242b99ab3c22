/*
 * Stand-in for ZenleNix's reader: walks the tokens of one script line for the rules that parse it.
 * A token is a quoted text "...", a word (a run of letters, digits and _ - . # *; numbers such as
 * -2.5 and durations such as 5s are words too), or any other character alone as a symbol (% , ...).
 */
package dev.zenlenix.api;

import dev.zenlenix.api.ZenleNixAPI.Entry;
import dev.zenlenix.api.ZenleNixAPI.ExpressionRule;
import dev.zenlenix.api.ZenleNixAPI.StatementRule;
import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Node.Statement;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.DurationValue;
import dev.zenlenix.runtime.EntityValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Reader {

    private enum Kind { WORD, TEXT, SYMBOL }

    private record Token(Kind kind, String text) {
    }

    /** A number with t (ticks), s (seconds) or m (minutes) after it. */
    private static final Pattern DURATION = Pattern.compile("(\\d+(?:\\.\\d+)?)([tsm])");

    private final List<Token> tokens = new ArrayList<>();
    private int position;

    public Reader(String line) {
        for (int i = 0; i < line.length(); ) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                if (end < 0) throw new ScriptException("A text has no closing \" in: " + line);
                tokens.add(new Token(Kind.TEXT, line.substring(i + 1, end)));
                i = end + 1;
            } else if (wordCharacter(c)) {
                int start = i;
                while (i < line.length() && wordCharacter(line.charAt(i))) i++;
                tokens.add(new Token(Kind.WORD, line.substring(start, i)));
            } else {
                tokens.add(new Token(Kind.SYMBOL, String.valueOf(c)));
                i++;
            }
        }
    }

    private static boolean wordCharacter(char c) {
        return Character.isLetterOrDigit(c) || "_-.#*".indexOf(c) >= 0;
    }

    public boolean peekWord(String word) {
        return peekWordAt(0, word);
    }

    /** Is the token that many places ahead this word (any case)? */
    public boolean peekWordAt(int ahead, String word) {
        int at = position + ahead;
        return at < tokens.size() && tokens.get(at).kind == Kind.WORD && tokens.get(at).text.equalsIgnoreCase(word);
    }

    public boolean matchWord(String word) {
        if (!peekWord(word)) return false;
        position++;
        return true;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) throw error("Expected '" + word + "'");
    }

    public boolean matchSymbol(String symbol) {
        if (atEnd() || tokens.get(position).kind != Kind.SYMBOL || !tokens.get(position).text.equals(symbol))
            return false;
        position++;
        return true;
    }

    public boolean atEnd() {
        return position >= tokens.size();
    }

    /** An error to throw, saying where in the line the reader is. */
    public ScriptException error(String message) {
        return new ScriptException(message + (atEnd() ? " (at the end of the line)"
                : " (at word " + (position + 1) + ", '" + tokens.get(position).text + "')"));
    }

    /** The first statement rule that matches here, parsed; null when none does. */
    public Statement statement() {
        for (Entry<StatementRule> rule : ZenleNixAPI.STATEMENTS)
            if (matches(rule.value()::matches)) return rule.value().parse(this);
        return null;
    }

    /**
     * The first expression rule that matches here, parsed; else one token: a quoted text, a number,
     * {@code player}, a duration, or a bare word as its text.
     */
    public Expression value() {
        for (Entry<ExpressionRule> rule : ZenleNixAPI.EXPRESSIONS)
            if (matches(rule.value()::matches)) return rule.value().parse(this);
        if (atEnd() || tokens.get(position).kind == Kind.SYMBOL) throw error("Expected a value");
        Token token = tokens.get(position++);
        String text = token.text;
        if (token.kind == Kind.TEXT) return context -> text;
        if (Values.NUMBER.matcher(text).matches()) {
            Double number = Double.valueOf(text);
            return context -> number;
        }
        Matcher duration = DURATION.matcher(text);
        if (duration.matches()) {
            double unit = switch (duration.group(2)) {
                case "t" -> 0.05;
                case "m" -> 60;
                default -> 1;
            };
            DurationValue span = new DurationValue(Double.parseDouble(duration.group(1)) * unit);
            return context -> span;
        }
        if (text.equalsIgnoreCase("player")) return context -> {
            if (context.playerId == null) throw new ScriptException("There is no player in this script");
            return new EntityValue(context.playerId);
        };
        return context -> text;
    }

    /** Who a statement is for: any value (an entity, "*", or names separated by commas). */
    public Expression audience() {
        return value();
    }

    /** Asks a rule whether it matches here; whatever it reads while asking is given back. */
    private boolean matches(Predicate<Reader> rule) {
        int at = position;
        try {
            return rule.test(this);
        } finally {
            position = at;
        }
    }
}
