/*
 * A popup's anchor, fade and stay ticks, tint, defaults and drawn elements.
 */
package dev.zenlenix.hud.hud;

import java.util.List;
import java.util.Map;

public record Popup(String name, Anchor anchor, int fadeIn, int stay, int fadeOut,
                    int tint, int strength, Map<String, Object> defaults, List<Element> elements) {
}
