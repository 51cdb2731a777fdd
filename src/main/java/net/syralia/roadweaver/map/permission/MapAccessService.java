package net.syralia.roadweaver.map.permission;

import net.minecraft.server.level.ServerPlayer;

/** Who may open the atlas: every player still connected to the server. */
public final class MapAccessService {
    private MapAccessService() {
    }

    public static boolean canOpenMap(ServerPlayer player) {
        return player != null && !player.isRemoved() && !player.hasDisconnected();
    }
}
