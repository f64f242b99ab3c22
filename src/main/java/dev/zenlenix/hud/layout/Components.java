/*
 * Converts lists of styled pieces into one Adventure text component, building a Style per Look
 * with font, colour, decorations and, where asked, a transparent shadow. Styles are cached in a
 * concurrent map keyed by the Look record. The no-shadow base style is probed once, at class load,
 * by parsing JSON.
 */
package dev.zenlenix.hud.layout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * Turns {@link Piece}s into the text component a packet carries, with one memoised style per look.
 */
public final class Components {

    // Bound on the style cache; it is cleared once exceeded.
    private static final int MOST = 2048;
    private static final Map<Look, Style> STYLES = new ConcurrentHashMap<>();

    private Components() {}

    /** A style with a transparent shadow colour, or empty where the library cannot express one. */
    private static final Style NO_SHADOW = noShadow();

    /** Whether text can be drawn without its shadow. */
    public static boolean canLeaveOutShadows() {
        // False both when the JSON probe threw and when it parsed into a style that carries
        // nothing.
        return !NO_SHADOW.isEmpty();
    }

    private static Style noShadow() {
        // Read through JSON so this works on library versions without a shadow colour API.
        try {
            return GsonComponentSerializer.gson()
                .deserialize("{\"text\":\"\",\"shadow_color\":0}").style();
        } catch (RuntimeException | LinkageError e) {
            return Style.empty();
        }
    }

    /**
     * Each piece becomes a child of an empty root text component, in order, so the root adds no
     * styling of its own.
     */
    public static Component of(List<Piece> pieces) {
        TextComponent.Builder out = Component.text();

        for (Piece p : pieces) {
            out.append(Component.text(p.text(), style(p.look())));
        }

        return out.build();
    }

    private static Style style(Look look) {
        Style have = STYLES.get(look);
        if (have != null) return have;

        // The cache is cleared only once it holds more than MOST entries, so it can reach MOST + 1
        // before it empties; every look is then rebuilt on demand.
        if (STYLES.size() > MOST) STYLES.clear();

        // A shadowed look starts from an empty style and keeps the client's default shadow; an
        // unshadowed one starts from the probed transparent-shadow style.
        Style.Builder b = (look.shadow() ? Style.empty() : NO_SHADOW).toBuilder();

        b.font(Key.key(look.font())).color(TextColor.color(look.colour()));

        if (look.bold())       b.decorate(TextDecoration.BOLD);
        if (look.italic())     b.decorate(TextDecoration.ITALIC);
        if (look.underlined()) b.decorate(TextDecoration.UNDERLINED);
        if (look.struck())     b.decorate(TextDecoration.STRIKETHROUGH);
        if (look.hidden())     b.decorate(TextDecoration.OBFUSCATED);

        Style made = b.build();

        STYLES.put(look, made);

        return made;
    }
}
