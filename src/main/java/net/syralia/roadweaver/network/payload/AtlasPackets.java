/*
 * Defines the custom payloads for the map atlas: tile requests, tile parts, cancels, coverage
 * requests and bitmasks, map access sync, and teleport requests with typed results. Each record
 * pairs a Type in the "roadweaver" namespace with a StreamCodec that writes fields in a fixed
 * order and reads them back in the same order, so the encoder and decoder of a record must change
 * together. Every record except Access starts with an int seq. Empty byte or long arrays act as
 * in-band retry or unchanged signals rather than data.
 */
package net.syralia.roadweaver.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.syralia.roadweaver.map.atlas.AtlasCoverage;
import net.syralia.roadweaver.map.atlas.AtlasLod;
import net.syralia.roadweaver.map.atlas.AtlasTile;

public final class AtlasPackets {
    /**
     * 48 << 10 is 49152 bytes, the largest byte array one Part may carry. The decoder passes it to
     * readByteArray as the length limit, and the constructor rejects longer arrays. With MAX_PARTS
     * this caps one tile at 128 × 49152 = 6,291,456 bytes.
     */
    public static final int PART = 48 << 10;
    /**
     * Part index and count travel as single bytes and are read unsigned (0–255), so this limit of
     * 128 always fits on the wire.
     */
    public static final int MAX_PARTS = 128;
    public static final int MAX_TILE_REQUESTS = 24;
    public static final int RESERVED_PREVIEWS = 4;
    public static final int MAX_COVERAGE_REQUESTS = 4;
    /**
     * An empty Part must carry this revision, and a Part with data must carry any other value.
     */
    public static final long NO_REVISION = 0L;

    /**
     * Builds a payload Type whose identifier is the given path under the "roadweaver" namespace.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String name) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("roadweaver", name));
    }

    public record Request(int seq, AtlasTile.Key key, long knownRevision) implements CustomPacketPayload {
        public static final Type<Request> TYPE = AtlasPackets.id("atlas_request_v7");
        /**
         * The wire layout is seq, tile x, tile z, the LOD step as one byte, the overlay flag, then
         * the known revision. The decoder reads the step unsigned and maps it back through
         * AtlasLod.ofStep.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = StreamCodec.of((b,p)-> {
            b.writeInt(p.seq); b.writeInt(p.key.x()); b.writeInt(p.key.z());
            b.writeByte(p.key.lod().step()); b.writeBoolean(p.key.overlay()); b.writeLong(p.knownRevision);
        }, b -> new Request(b.readInt(), new AtlasTile.Key(b.readInt(), b.readInt(),
                AtlasLod.ofStep(b.readUnsignedByte()), b.readBoolean()), b.readLong()));
        public Type<Request> type() { return TYPE; }
    }

    public record Cancel(int seq) implements CustomPacketPayload {
        public static final Type<Cancel> TYPE = AtlasPackets.id("atlas_cancel");
        public static final StreamCodec<FriendlyByteBuf, Cancel> CODEC = StreamCodec.of(
                (b,p) -> b.writeInt(p.seq), b -> new Cancel(b.readInt()));
        public Type<Cancel> type() { return TYPE; }
    }

    public record Part(int seq, long revision, int index, int count, byte[] bytes) implements CustomPacketPayload {
        public static final Type<Part> TYPE = AtlasPackets.id("atlas_tile_v7");
        public static final StreamCodec<FriendlyByteBuf, Part> CODEC = StreamCodec.of((b,p)-> {
            // Index and count each take one byte. The constructor's count ≤ 128 check keeps them
            // inside the unsigned byte range the decoder reads back.
            b.writeInt(p.seq);  b.writeLong(p.revision); b.writeByte(p.index); b.writeByte(p.count); b.writeByteArray(p.bytes);
        }, b -> new Part(b.readInt(), b.readLong(), b.readUnsignedByte(), b.readUnsignedByte(),
                b.readByteArray(AtlasPackets.PART)));


        /**
         * Accepts two shapes. An empty array is a control signal that needs NO_REVISION, index 0,
         * and count 0 (retry) or 1 (unchanged). A data part needs a real revision, 0 ≤ index <
         * count ≤ 128, and at most PART bytes. For example, index 2 with count 3 passes, but index
         * 3 with count 3 throws. Decoding goes through this constructor, so a malformed packet
         * fails with IllegalArgumentException.
         */
        public Part {
            boolean valid = bytes.length == 0
                    ? revision == NO_REVISION && index == 0 && (count == 0 || count == 1)
                    : revision != NO_REVISION && index >= 0 && index < count && count <= AtlasPackets.MAX_PARTS
                            && bytes.length <= AtlasPackets.PART;
            if (!valid) throw new IllegalArgumentException("Invalid map fragment");
        }

        /**
         * The constructor allows count 0 only with empty bytes, so this flags exactly the retry
         * signal.
         */
        public boolean retry() { return count == 0; }

        /**
         * Data parts always have non-empty bytes, so a single-part tile with count 1 is never
         * mistaken for this signal.
         */
        public boolean unchanged() { return count == 1 && bytes.length == 0; }

        public static Part retry(int seq) { return new Part(seq, NO_REVISION, 0, 0, new byte[0]); }
        public static Part unchanged(int seq) { return new Part(seq, NO_REVISION, 0, 1, new byte[0]); }
        public Type<Part> type() { return TYPE; }
    }

    public record CoverageRequest(int seq, AtlasCoverage.Key key) implements CustomPacketPayload {
        public static final Type<CoverageRequest> TYPE = AtlasPackets.id("atlas_coverage_request_v2");
        public static final StreamCodec<FriendlyByteBuf, CoverageRequest> CODEC = StreamCodec.of((b,p)-> {
            b.writeInt(p.seq); b.writeInt(p.key.x()); b.writeInt(p.key.z());
        }, b -> new CoverageRequest(b.readInt(), new AtlasCoverage.Key(b.readInt(), b.readInt())));
        public Type<CoverageRequest> type() { return TYPE; }
    }

    public record Coverage(int seq, long[] mask) implements CustomPacketPayload {
        public static final Type<Coverage> TYPE = AtlasPackets.id("atlas_coverage_v2");
        /**
         * A retry sends only seq and a true flag, because its mask is empty. Otherwise the words
         * follow, and the decoder always reads exactly AtlasCoverage.WORDS of them.
         */
        public static final StreamCodec<FriendlyByteBuf, Coverage> CODEC = StreamCodec.of((b,p)-> {
            b.writeInt(p.seq); b.writeBoolean(p.retry());
            for (long word : p.mask) b.writeLong(word);
        }, b -> {
            int seq = b.readInt();
            if (b.readBoolean()) return retry(seq);
            long[] mask = new long[AtlasCoverage.WORDS];
            for (int i = 0; i < mask.length; i++) mask[i] = b.readLong();
            return new Coverage(seq, mask);
        });

        /**
         * Allows only an empty mask (retry) or exactly WORDS longs, matching the fixed count the
         * decoder reads.
         */
        public Coverage {
            if (mask.length != 0 && mask.length != AtlasCoverage.WORDS) {
                throw new IllegalArgumentException("Invalid atlas coverage mask");
            }
        }

        public boolean retry() { return mask.length == 0; }

        public static Coverage retry(int seq) { return new Coverage(seq, new long[0]); }

        public Type<Coverage> type() { return TYPE; }
    }

    public record Access(boolean allowed) implements CustomPacketPayload {
        public static final Type<Access> TYPE = AtlasPackets.id("map_access_sync");
        public static final StreamCodec<FriendlyByteBuf, Access> CODEC = StreamCodec.of(
                (b,p) -> b.writeBoolean(p.allowed), b -> new Access(b.readBoolean()));
        public Type<Access> type() { return TYPE; }
    }

    public record TeleportRequest(int seq, int x, int z) implements CustomPacketPayload {
        public static final Type<TeleportRequest> TYPE = AtlasPackets.id("atlas_teleport_request");
        public static final StreamCodec<FriendlyByteBuf, TeleportRequest> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeInt(p.seq); b.writeInt(p.x); b.writeInt(p.z);
                },
                b -> new TeleportRequest(b.readInt(), b.readInt(), b.readInt()));
        public Type<TeleportRequest> type() { return TYPE; }
    }

    /**
     * writeEnum sends the ordinal, so reordering or inserting constants changes what existing
     * numbers mean on the wire.
     */
    public enum TeleportStatus {
        SUCCESS, DENIED, INVALID_TARGET, LOAD_FAILED, UNSAFE_LANDING, BUSY, UNAVAILABLE
    }

    public record TeleportResult(int seq, TeleportStatus status, int x, int y, int z) implements CustomPacketPayload {
        public static final Type<TeleportResult> TYPE = AtlasPackets.id("atlas_teleport_result");
        public static final StreamCodec<FriendlyByteBuf, TeleportResult> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeInt(p.seq); b.writeEnum(p.status);
                    b.writeInt(p.x); b.writeInt(p.y); b.writeInt(p.z);
                },
                b -> new TeleportResult(b.readInt(), b.readEnum(TeleportStatus.class),
                        b.readInt(), b.readInt(), b.readInt()));
        public Type<TeleportResult> type() { return TYPE; }

        /**
         * Builds a result that carries no position; x, y and z are sent as zeros.
         */
        public TeleportResult(int seq, TeleportStatus status) { this(seq, status, 0, 0, 0); }
    }

    /**
     * Holder class only; it is never instantiated.
     */
    private AtlasPackets() {}
}
