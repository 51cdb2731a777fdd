// Stand-in for Minecraft's SystemToast: a titled message toast, updated in place while its id shows.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    private SystemToast() {
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component body) {
        manager.showing.put(id, title.getString() + ": " + body.getString());
    }

    public static void forceHide(ToastManager manager, SystemToastId id) {
        manager.showing.remove(id);
    }

    public static final class SystemToastId {
    }
}
