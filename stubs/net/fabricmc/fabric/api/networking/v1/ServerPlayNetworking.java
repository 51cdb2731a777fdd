// Stand-in for Fabric API's ServerPlayNetworking: server payload receivers, and sending to the in-process client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Context client;

    private ServerPlayNetworking() {
    }

    /** Returns false when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Encodes and decodes the payload, and hands it to the client if it is that player's. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.clientboundPlay().transfer(payload);
        if (connected(player)) {
            ClientPlayNetworking.receive(received);
        }
    }

    /** True when the player is the connected client and the client has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return connected(player) && ClientPlayNetworking.accepts(type);
    }

    /** True when the player is the one connected through this process. */
    public static boolean connected(ServerPlayer player) {
        Context connected = client;
        return connected != null && connected.player() == player;
    }

    /** Host hook: the player connected through this process, on that server, is ready for play; null disconnects it. */
    public static void connect(MinecraftServer server, ServerPlayer player) {
        client = player == null ? null : new Context(server, player);
        if (player != null) {
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() { }, server);
        }
    }

    /** Called by the client side with a payload it sent: runs the receiver for its type, if any. */
    public static void receive(CustomPacketPayload payload) {
        Context connected = client;
        if (connected == null) throw new IllegalStateException("No client is connected");
        deliver(payload, connected);
    }

    /** True when a client is connected and the server has a receiver for the type. */
    public static boolean accepts(CustomPacketPayload.Type<?> type) {
        return client != null && RECEIVERS.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload, Context context) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(payload, context);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player) {
    }
}
