/*
 * Registers and handles the atlas and raw-path debug packets on both sides through Fabric
 * networking. `registerTypes` registers every payload codec once, whichever side's setup calls it
 * first. Server handlers queue atlas work as server tasks and reply only to the sending player.
 * Client handlers queue each reply as a client task into the atlas screen, the map access guard or
 * the debug overlay. Raw-path debug requests are checked for permission and dimension, computed on
 * the map thread pool, then sent back on the server thread if the player is still in that level.
 */
package net.syralia.roadweaver.network.fabric;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.syralia.roadweaver.client.atlas.AtlasScreen;
import net.syralia.roadweaver.client.debug.RawPathDebugOverlay;
import net.syralia.roadweaver.client.map.ClientMapAccessGuard;
import net.syralia.roadweaver.map.atlas.AtlasRequests;
import net.syralia.roadweaver.map.atlas.AtlasTeleports;
import net.syralia.roadweaver.map.permission.MapAccessService;
import net.syralia.roadweaver.network.payload.AtlasPackets;
import net.syralia.roadweaver.network.payload.RawPathDebugPayloads;
import net.syralia.roadweaver.planning.path.RawPathDebugService;
import net.syralia.roadweaver.runtime.ThreadPoolManager;

public final class MapNetwork {

    /**
     * Set only after every registration in `registerTypes` has succeeded; read and written under
     * the class lock.
     */
    private static boolean registered;

    private MapNetwork() {
    }

    /**
     * Both `registerServerReceivers` and `registerClientReceivers` call this. The flag makes only
     * the first call register, and `synchronized` keeps two threads from both passing the check.
     */
    private static synchronized void registerTypes() {
        if (registered) {
            return;
        }
        // Serverbound types are the client's requests: atlas request, cancel, coverage request,
        // teleport request and raw-path request. Clientbound types are the server's replies and
        // the access state.
        PayloadTypeRegistry.serverboundPlay().register(AtlasPackets.Request.TYPE, AtlasPackets.Request.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AtlasPackets.Cancel.TYPE, AtlasPackets.Cancel.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AtlasPackets.Part.TYPE, AtlasPackets.Part.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AtlasPackets.CoverageRequest.TYPE, AtlasPackets.CoverageRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AtlasPackets.Coverage.TYPE, AtlasPackets.Coverage.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AtlasPackets.Access.TYPE, AtlasPackets.Access.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AtlasPackets.TeleportRequest.TYPE, AtlasPackets.TeleportRequest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AtlasPackets.TeleportResult.TYPE, AtlasPackets.TeleportResult.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RawPathDebugPayloads.REQUEST, RawPathDebugPayloads.Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RawPathDebugPayloads.RESPONSE, RawPathDebugPayloads.Response.CODEC);
        registered = true;
    }

    public static void registerServerReceivers() {
        registerTypes();
        registerRawPathRequest();
        // Each handler queues its work with `server.execute`. The reply callback sends only to the
        // player who made the request.
        ServerPlayNetworking.registerGlobalReceiver(AtlasPackets.Request.TYPE, (packet, context) -> context.server().execute(() ->
                AtlasRequests.accept(context.player(), packet, reply -> ServerPlayNetworking.send(context.player(), reply))));
        ServerPlayNetworking.registerGlobalReceiver(AtlasPackets.Cancel.TYPE, (packet, context) -> context.server().execute(() ->
                AtlasRequests.cancel(context.player(), packet)));
        ServerPlayNetworking.registerGlobalReceiver(AtlasPackets.CoverageRequest.TYPE, (packet, context) -> context.server().execute(() ->
                AtlasRequests.acceptCoverage(context.player(), packet, reply -> ServerPlayNetworking.send(context.player(), reply))));
        ServerPlayNetworking.registerGlobalReceiver(AtlasPackets.TeleportRequest.TYPE, (packet, context) -> context.server().execute(() -> {
            ServerPlayer player = context.player();
            // When the client cannot receive `TeleportResult`, the request is dropped without
            // running the teleport or sending any reply.
            if (!ServerPlayNetworking.canSend(player, AtlasPackets.TeleportResult.TYPE)) {
                return;
            }
            AtlasTeleports.accept(player, packet, reply -> ServerPlayNetworking.send(player, reply));
        }));
    }

    public static void registerClientReceivers() {
        registerTypes();
        // Atlas parts, coverage and teleport results all go through overloads of
        // `AtlasScreen.receive`, each queued as a client task.
        ClientPlayNetworking.registerGlobalReceiver(AtlasPackets.Part.TYPE, (packet, context) ->
                context.client().execute(() -> AtlasScreen.receive(packet)));
        ClientPlayNetworking.registerGlobalReceiver(AtlasPackets.Coverage.TYPE, (packet, context) ->
                context.client().execute(() -> AtlasScreen.receive(packet)));
        ClientPlayNetworking.registerGlobalReceiver(AtlasPackets.Access.TYPE, (packet, context) ->
                context.client().execute(() -> ClientMapAccessGuard.applyServerState(packet.allowed())));
        ClientPlayNetworking.registerGlobalReceiver(AtlasPackets.TeleportResult.TYPE, (packet, context) ->
                context.client().execute(() -> AtlasScreen.receive(packet)));
        ClientPlayNetworking.registerGlobalReceiver(RawPathDebugPayloads.RESPONSE, (packet, context) ->
                context.client().execute(() -> RawPathDebugOverlay.accept(packet)));
    }

    /**
     * Unlike `cancelAtlas` and `requestAtlasTeleport`, this sends without checking that the server
     * has the channel.
     */
    public static void requestAtlas(AtlasPackets.Request request) {
        ClientPlayNetworking.send(request);
    }

    public static void cancelAtlas(AtlasPackets.Cancel request) {
        // A cancel is skipped silently when the server cannot receive it.
        if (ClientPlayNetworking.canSend(AtlasPackets.Cancel.TYPE)) {
            ClientPlayNetworking.send(request);
        }
    }

    public static boolean requestAtlasTeleport(AtlasPackets.TeleportRequest request) {
        // Returns false and sends nothing when the server lacks the teleport channel, so the
        // caller can tell the teleport was not requested.
        if (!ClientPlayNetworking.canSend(AtlasPackets.TeleportRequest.TYPE)) {
            return false;
        }
        ClientPlayNetworking.send(request);
        return true;
    }

    public static void requestAtlasCoverage(AtlasPackets.CoverageRequest request) {
        // Sent without a `canSend` check, like `requestAtlas`.
        ClientPlayNetworking.send(request);
    }

    private static void registerRawPathRequest() {
        ServerPlayNetworking.registerGlobalReceiver(RawPathDebugPayloads.REQUEST, (payload, context) -> {
            ServerPlayer player = context.player();
            ServerLevel level = player.level();
            // A denied player gets a translated overlay message, queued on the server thread, and
            // no response packet.
            if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                context.server().execute(() -> player.sendOverlayMessage(
                        Component.translatable("debug.roadweaver.raw_paths.denied")));
                return;
            }
            // A request naming any dimension other than the player's current one gets no reply at
            // all.
            if (!level.dimension().identifier().equals(payload.dimension())) {
                return;
            }
            // The position is read here, before going async, so the worker uses where the player
            // stood when the request arrived.
            int x = player.getBlockX();
            int z = player.getBlockZ();
            // The response carries the request's sequence number back and is built on the map-role
            // executor. The send is then queued back onto the server thread.
            CompletableFuture.supplyAsync(() -> new RawPathDebugPayloads.Response(
                            payload.sequence(), level.dimension().identifier(), RawPathDebugService.enabled(),
                            RawPathDebugService.nearby(level, x, z)),
                    ThreadPoolManager.roleExecutor(ThreadPoolManager.TaskRole.MAP)
            ).thenAccept(reply -> context.server().execute(() -> {
                // The reply is dropped if the player was removed or moved to another level while
                // the lookup ran, since its data describes the old level.
                if (!player.isRemoved() && player.level() == level) {
                    ServerPlayNetworking.send(player, reply);
                }
            }));
        });
    }

    public static void requestRawPathDebug(int requestSeq, Identifier dimensionId) {
        // The server replies only if `dimensionId` matches the player's current dimension and the
        // player has gamemaster permission.
        ClientPlayNetworking.send(new RawPathDebugPayloads.Request(requestSeq, dimensionId));
    }

    public static void syncMapAccess(ServerPlayer player) {
        // A null player does nothing. Otherwise the player is sent whether `MapAccessService`
        // currently lets them open the map, which the client applies through
        // `ClientMapAccessGuard`.
        if (player != null) {
            ServerPlayNetworking.send(player, new AtlasPackets.Access(MapAccessService.canOpenMap(player)));
        }
    }
}
