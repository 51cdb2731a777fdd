// Stand-in for Minecraft's Component: a piece of chat text, literal or translated through the loaded language.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public interface Component {
    String getString();

    static Component literal(String text) { return () -> text; }

    static Component empty() { return literal(""); }

    /** The key's text in the language, or the key itself where the language has none. */
    static Component translatable(String key) { return () -> Language.getInstance().getOrDefault(key); }

    /** The translation is a format whose %s take the arguments, components by their text. */
    static Component translatable(String key, Object... args) {
        return () -> {
            Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : a).toArray();
            try {
                return String.format(Language.getInstance().getOrDefault(key), shown);
            } catch (IllegalFormatException e) {
                return key;
            }
        };
    }
}
