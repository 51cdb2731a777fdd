// Stand-in for Minecraft's CommonComponents: texts the game's own screens share.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");

    private CommonComponents() {
    }
}
