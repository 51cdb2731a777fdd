// Stand-in for Fabric API's ClientPlayNetworking: client payload receivers, and sending to the in-process server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Returns false when the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Encodes and decodes the payload and hands it to the server's receiver, as from the connected player. */
    public static void send(CustomPacketPayload payload) {
        ServerPlayNetworking.receive(PayloadTypeRegistry.serverboundPlay().transfer(payload));
    }

    /** True when connected and the server has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.accepts(type);
    }

    /** Called by the server side with a payload it sent: runs the receiver for its type, if any. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(payload, new Context(Minecraft.getInstance()));
    }

    /** True when the client has a receiver for the type. */
    public static boolean accepts(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
