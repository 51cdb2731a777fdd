// Stand-in for Minecraft's GUI holder: the open screen, the overlay and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    /** The window is drawn at GUI scale 2. */
    private static final int GUI_SCALE = 2;

    private final Minecraft minecraft;
    private final ToastManager toasts = new ToastManager();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** The old screen is removed, the new one added and laid out to the scaled window. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) {
            next.added();
            next.init(minecraft.getWindow().getWidth() / GUI_SCALE, minecraft.getWindow().getHeight() / GUI_SCALE);
        }
    }

    /** The host shows no loading overlay. */
    public Overlay overlay() {
        return null;
    }

    public ToastManager toastManager() {
        return toasts;
    }
}
