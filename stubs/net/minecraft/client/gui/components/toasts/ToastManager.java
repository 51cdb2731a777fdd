// Stand-in for Minecraft's ToastManager: the toasts showing, by id.
package net.minecraft.client.gui.components.toasts;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ToastManager {
    final Map<Object, String> showing = new LinkedHashMap<>();

    /** Host hook: the text of each toast showing. */
    public Map<Object, String> showing() {
        return showing;
    }
}
