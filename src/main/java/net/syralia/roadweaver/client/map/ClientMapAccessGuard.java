package net.syralia.roadweaver.client.map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The map access a server last reported for this client. Until a server has said anything, access
 * counts as allowed, so a server without the access packet still shows the map.
 */
public final class ClientMapAccessGuard {
    private static volatile Boolean allowed;

    private ClientMapAccessGuard() {
    }

    public static boolean isAllowedOrUnknown() {
        return allowed != Boolean.FALSE;
    }

    /** A change from allowed or unknown to denied tells the open map screen. */
    public static void applyServerState(boolean allowedNow) {
        boolean revoked = !allowedNow && isAllowedOrUnknown();
        allowed = allowedNow;
        if (revoked && Minecraft.getInstance().gui.screen() instanceof RevocableMapScreen screen) {
            screen.onMapAccessRevoked();
        }
    }

    public static void notifyDenied(Minecraft minecraft) {
        if (minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.translatable("gui.roadweaver.map.access_denied"));
        }
    }
}
