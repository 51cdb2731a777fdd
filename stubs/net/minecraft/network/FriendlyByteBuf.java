// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with var-ints, ids, enums, positions and byte arrays.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/**
 * Wraps a ByteBuf and offers only these methods, whereas the game's FriendlyByteBuf extends
 * ByteBuf itself.
 */
public class FriendlyByteBuf {
    /** Longest id text, in characters, as for any string on the wire. */
    private static final int MAX_STRING = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }

    public boolean readBoolean() { return source.readBoolean(); }

    public FriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }

    public int readInt() { return source.readInt(); }

    public FriendlyByteBuf writeLong(long value) { source.writeLong(value); return this; }

    public long readLong() { return source.readLong(); }

    /** Keeps the low 8 bits. */
    public FriendlyByteBuf writeByte(int value) { source.writeByte(value); return this; }

    public short readUnsignedByte() { return source.readUnsignedByte(); }

    /** Seven bits per byte, low group first; the high bit says another byte follows. At most 5 bytes. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new DecoderException("VarInt too big");
    }

    /** The text namespace:path as UTF-8, after its byte length as a var-int. */
    public FriendlyByteBuf writeIdentifier(Identifier id) {
        byte[] bytes = id.toString().getBytes(StandardCharsets.UTF_8);
        // Only the byte length is checked, and the error is an IllegalArgumentException; the
        // game's writeUtf also limits the character count and throws an EncoderException.
        if (bytes.length > MAX_STRING * 3) throw new IllegalArgumentException("String too big: " + bytes.length + " bytes");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public Identifier readIdentifier() {
        int length = readVarInt();
        if (length < 0 || length > MAX_STRING * 3) throw new DecoderException("String length out of range: " + length);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        int colon = text.indexOf(':');
        // The text is split at the first colon and its characters are not checked, unlike the
        // game's Identifier.parse, which rejects invalid ones.
        return colon < 0 ? Identifier.withDefaultNamespace(text)
                : Identifier.fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
    }

    /** The constant's ordinal as a var-int. */
    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        T[] constants = type.getEnumConstants();
        int ordinal = readVarInt();
        if (ordinal < 0 || ordinal >= constants.length) {
            throw new DecoderException("Unknown " + type.getSimpleName() + " ordinal " + ordinal);
        }
        return constants[ordinal];
    }

    /** The position packed into one long. */
    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        long packed = readLong();
        return new BlockPos(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed));
    }

    /** The length as a var-int, then the bytes. */
    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        if (length > source.readableBytes()) {
            throw new DecoderException("ByteArray with size " + length + " but only " + source.readableBytes() + " bytes left");
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }
}
