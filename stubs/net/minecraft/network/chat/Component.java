// Stand-in for Minecraft's Component: a piece of chat text, here plain literal text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) { return () -> text; }

    static Component empty() { return literal(""); }

    /** No language files are loaded, so the text is the key. */
    static Component translatable(String key) { return literal(key); }
}
