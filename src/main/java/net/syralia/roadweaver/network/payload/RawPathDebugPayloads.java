/*
 * Defines the request and response payloads for snapshots of raw debug paths in one dimension. A
 * request carries a varint sequence and a dimension identifier. A response echoes both, adds
 * whether capture is enabled, and lists paths, each written as a sampling mode followed by a
 * coarse and an accurate node list. Decoding caps the path count at 900 and debits every node list
 * from one shared budget, so a decoded response holds at most
 * RawPathDebugService.MAX_RESPONSE_POINTS positions in total.
 */
package net.syralia.roadweaver.network.payload;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;
import net.syralia.roadweaver.planning.path.DebugRawPath;
import net.syralia.roadweaver.planning.path.RawPathDebugService;

/**
 * Payloads for requesting and returning a snapshot of raw debug paths.
 */
public final class RawPathDebugPayloads {
    public static final CustomPacketPayload.Type<Request> REQUEST = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("roadweaver", "raw_path_debug_request"));

    public static final CustomPacketPayload.Type<Response> RESPONSE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("roadweaver", "raw_path_debug_response"));

    private RawPathDebugPayloads() {
    }

    public record Request(int sequence, Identifier dimension) implements CustomPacketPayload {
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeVarInt(value.sequence());
                    buf.writeIdentifier(value.dimension());
                },
                buf -> new Request(buf.readVarInt(), buf.readIdentifier()));

        @Override
        public CustomPacketPayload.Type<Request> type() {
            return REQUEST;
        }
    }

    public record Response(int sequence,
                           Identifier dimension,
                           boolean captureEnabled,
                           List<DebugRawPath> paths)
            implements CustomPacketPayload {
        /**
         * The encoder's field order must match the decoder below: header fields, path count, then
         * mode, coarse nodes and accurate nodes for each path. The encoder does not check the node
         * budget, so the receiving decoder rejects a response whose lists add up to more than the
         * budget.
         */
        public static final StreamCodec<FriendlyByteBuf, Response> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeVarInt(value.sequence());
                    buf.writeIdentifier(value.dimension());
                    buf.writeBoolean(value.captureEnabled());
                    buf.writeVarInt(value.paths().size());
                    for (DebugRawPath path : value.paths()) {
                        buf.writeEnum(path.mode());
                        writeNodes(buf, path.coarse());
                        writeNodes(buf, path.accurate());
                    }
                },
                buf -> {
                    int sequence = buf.readVarInt();
                    Identifier dimension = buf.readIdentifier();
                    boolean captureEnabled = buf.readBoolean();
                    int pathCount = buf.readVarInt();
                    // readVarInt can return a negative value, so both ends of the range are
                    // checked before the count sizes the list.
                    if (pathCount < 0 || pathCount > 900) {
                        throw new DecoderException("invalid debug path count: " + pathCount);
                    }
                    // Node budget shared by all paths of one response.
                    int[] remainingNodes = {RawPathDebugService.MAX_RESPONSE_POINTS};
                    List<DebugRawPath> paths = new ArrayList<>(pathCount);
                    for (int i = 0; i < pathCount; i++) {
                        TerrainSamplingMode mode = buf.readEnum(TerrainSamplingMode.class);
                        // The coarse list is debited first, so it can use up budget the accurate
                        // list of the same path, or any later path, would need.
                        List<BlockPos> coarse = readNodes(buf, remainingNodes);
                        List<BlockPos> accurate = readNodes(buf, remainingNodes);
                        paths.add(new DebugRawPath(mode, coarse, accurate));
                    }
                    return new Response(sequence, dimension, captureEnabled, paths);
                });

        public Response {
            // A null list becomes an empty one, and List.copyOf stores an unmodifiable copy that
            // throws on null elements.
            paths = List.copyOf(paths == null ? List.of() : paths);
        }

        @Override
        public CustomPacketPayload.Type<Response> type() {
            return RESPONSE;
        }
    }

    /**
     * Writes a varint size followed by each position, matching what readNodes expects.
     */
    private static void writeNodes(FriendlyByteBuf buf, List<BlockPos> nodes) {
        buf.writeVarInt(nodes.size());
        for (BlockPos node : nodes) {
            buf.writeBlockPos(node);
        }
    }

    private static List<BlockPos> readNodes(FriendlyByteBuf buf, int[] remainingNodes) {
        int size = buf.readVarInt();
        // The limit shrinks with each list read. With a budget of 100, a coarse list of 60 leaves
        // 40, so an accurate list of 41 throws here.
        if (size < 0 || size > remainingNodes[0]) {
            throw new DecoderException("invalid debug path node count: " + size);
        }
        // The budget is debited before the positions are read, so the next list sees the reduced
        // limit.
        remainingNodes[0] -= size;
        ArrayList<BlockPos> nodes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            nodes.add(buf.readBlockPos());
        }
        // Returns an unmodifiable copy, so decoded paths cannot be changed through the list.
        return List.copyOf(nodes);
    }
}
