// Stand-in for Minecraft's KeyMapping: a named key that counts its presses until they are consumed.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final int key;
    private int clicks;

    public KeyMapping(String name, int key, String category) {
        this.key = key;
    }

    public static synchronized void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    /** Host hook: a press of the key with this GLFW code. */
    public static synchronized void click(int key) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clicks++;
    }

    /** True once for each press since the last call. */
    public synchronized boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
