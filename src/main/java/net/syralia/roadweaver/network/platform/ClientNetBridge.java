/*
 * Client-side entry points for atlas, cancel, teleport, coverage and raw-path debug requests. Each
 * static method carries Architectury's @ExpectPlatform, which marks it to be replaced by the
 * method of the same name in the platform implementation class. The bodies here call the Fabric
 * implementation directly.
 */
package net.syralia.roadweaver.network.platform;

import dev.architectury.injectables.annotations.ExpectPlatform;

import net.minecraft.resources.Identifier;
import net.syralia.roadweaver.network.payload.AtlasPackets;
import net.syralia.roadweaver.network.platform.fabric.ClientNetBridgeImpl;

public final class ClientNetBridge {
    private ClientNetBridge() {
    }

    @ExpectPlatform
    public static void requestAtlas(AtlasPackets.Request request) {
        ClientNetBridgeImpl.requestAtlas(request);
    }

    @ExpectPlatform
    public static void cancelAtlas(AtlasPackets.Cancel request) {
        ClientNetBridgeImpl.cancelAtlas(request);
    }

    /**
     * Passes back the boolean reported by the platform call, whose meaning is set by MapNetwork.
     */
    @ExpectPlatform
    public static boolean requestAtlasTeleport(AtlasPackets.TeleportRequest request) {
        return ClientNetBridgeImpl.requestAtlasTeleport(request);
    }

    @ExpectPlatform
    public static void requestAtlasCoverage(AtlasPackets.CoverageRequest request) {
        ClientNetBridgeImpl.requestAtlasCoverage(request);
    }

    @ExpectPlatform
    public static void requestRawPathDebug(int requestSeq, Identifier dimensionId) {
        ClientNetBridgeImpl.requestRawPathDebug(requestSeq, dimensionId);
    }
}
