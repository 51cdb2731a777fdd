// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, one registry per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");

    private final String direction;
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super FriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    /** Payloads the client sends to the server. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /** Payloads the server sends to the client. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    /** A type can be registered once per direction. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered " + direction);
        }
    }

    /**
     * What the other side receives: the payload encoded with its registered codec and decoded back. Fails for a
     * type not registered in this direction, as sending it would.
     */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T transfer(T payload) {
        StreamCodec<? super FriendlyByteBuf, T> codec = (StreamCodec<? super FriendlyByteBuf, T>) codecs.get(payload.type());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered " + direction);
        }
        ByteBuf wire = Unpooled.buffer();
        try {
            codec.encode(new FriendlyByteBuf(wire), payload);
            T received = codec.decode(new FriendlyByteBuf(wire));
            if (wire.isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + wire.readableBytes() + " bytes unread");
            }
            return received;
        } finally {
            wire.release();
        }
    }
}
