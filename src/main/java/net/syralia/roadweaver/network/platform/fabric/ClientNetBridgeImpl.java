/*
 * Fabric implementation behind ClientNetBridge. Each method has the same name and signature as its
 * @ExpectPlatform counterpart and forwards its arguments unchanged to the matching MapNetwork
 * method, returning MapNetwork's result for the teleport request. The private constructor leaves
 * it a static-only holder.
 */
package net.syralia.roadweaver.network.platform.fabric;

import net.minecraft.resources.Identifier;
import net.syralia.roadweaver.network.fabric.MapNetwork;
import net.syralia.roadweaver.network.payload.AtlasPackets;

public final class ClientNetBridgeImpl {
    private ClientNetBridgeImpl() {
    }

    public static void requestAtlas(AtlasPackets.Request request) {
        MapNetwork.requestAtlas(request);
    }

    public static void cancelAtlas(AtlasPackets.Cancel request) {
        MapNetwork.cancelAtlas(request);
    }

    public static boolean requestAtlasTeleport(AtlasPackets.TeleportRequest request) {
        return MapNetwork.requestAtlasTeleport(request);
    }

    public static void requestAtlasCoverage(AtlasPackets.CoverageRequest request) {
        MapNetwork.requestAtlasCoverage(request);
    }

    public static void requestRawPathDebug(int requestSeq, Identifier dimensionId) {
        MapNetwork.requestRawPathDebug(requestSeq, dimensionId);
    }
}
