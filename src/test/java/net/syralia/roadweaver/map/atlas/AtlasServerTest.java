package net.syralia.roadweaver.map.atlas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import io.netty.buffer.Unpooled;
import net.fabricmc.loader.host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.core.model.StructureInfo;
import net.syralia.roadweaver.network.payload.AtlasPackets;
import net.syralia.roadweaver.persistence.StructureFileStorage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** A world started with the mod's hooks, one player, and the atlas requests as the server answers them. */
class AtlasServerTest {
    /** Kept: a prediction job may still finish writing a tile after the server stops, as PredictionStore.close does not wait. */
    @TempDir(cleanup = CleanupMode.NEVER)
    Path dir;

    private final List<CustomPacketPayload> received = new ArrayList<>();
    private MinecraftServer server;

    /** What the client receives: each payload goes through its codec. */
    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void receive(T payload, StreamCodec<FriendlyByteBuf, T> codec) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        received.add(codec.decode(buf));
    }

    private final Consumer<CustomPacketPayload> send = payload -> {
        switch (payload) {
            case AtlasPackets.Part part -> receive(part, AtlasPackets.Part.CODEC);
            case AtlasPackets.Coverage coverage -> receive(coverage, AtlasPackets.Coverage.CODEC);
            case AtlasPackets.Access access -> receive(access, AtlasPackets.Access.CODEC);
            default -> throw new IllegalArgumentException(payload.toString());
        }
    };

    private void tickUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            server.tickServer();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    private List<AtlasPackets.Part> parts(int seq) {
        return received.stream().filter(p -> p instanceof AtlasPackets.Part part && part.seq() == seq)
                .map(p -> (AtlasPackets.Part) p).toList();
    }

    /** Requests the tile and returns its parts once the last has come. */
    private List<AtlasPackets.Part> request(ServerPlayer player, int seq, AtlasTile.Key key, long known) throws InterruptedException {
        AtlasRequests.accept(player, new AtlasPackets.Request(seq, key, known), send);
        tickUntil(() -> !parts(seq).isEmpty() && parts(seq).size() >= parts(seq).getFirst().count());
        return parts(seq);
    }

    private static AtlasTile decode(AtlasTile.Key key, List<AtlasPackets.Part> parts) throws IOException {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (AtlasPackets.Part part : parts) joined.write(part.bytes());
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(joined.toByteArray())))) {
            return AtlasTile.read(key, in, 8 << 20);
        }
    }

    /** One above the highest block of the column. */
    private static int top(ServerLevel level, BlockPos pos) {
        int y = level.getMaxY();
        while (y > level.getMinY() && level.getBlockState(pos.atY(y)).isAir()) y--;
        return y + 1;
    }

    @Test
    void theAtlasAnswersTilesCoverageAndTeleportsForWhatThePlayerMaySee() throws Exception {
        Host.initialize(dir);
        Files.writeString(dir.resolve("config/roadweaver.json"), "{\"experimental\": {\"seedSamplingBackend\": \"CPU\"}}");
        ConfigService.load(dir.resolve("config/roadweaver.json"));
        server = new MinecraftServer(dir.resolve("world"), 42L, (ready, total) -> { });
        server.startServer();
        ServerLevel level = server.overworld();
        assertNotNull(AtlasWorld.find(level));
        ServerPlayer player = server.joinPlayer("Mapper");
        BlockPos spawn = player.blockPosition();
        AtlasWorld world = AtlasWorld.find(level);
        int chunkX = spawn.getX() >> 4, chunkZ = spawn.getZ() >> 4;
        tickUntil(() -> world.readExploredSurface(chunkX, chunkZ, true) != null);
        assertTrue(world.permitsSurface(player.getUUID(), chunkX, chunkZ));

        // The spawn's tile at full resolution: explored surface with its voxels, once every capture is stored.
        AtlasTile.Key full = new AtlasTile.Key(Math.floorDiv(spawn.getX(), 64), Math.floorDiv(spawn.getZ(), 64), AtlasLod.FULL, true);
        long settled = -1;
        for (int quiet = 0; quiet < 20; quiet++) {
            server.tickServer();
            Thread.sleep(20);
            long now = world.surfaceRevision(world.explored(player.getUUID(), full.minX() >> 4, full.minZ() >> 4),
                    full.minX() >> 4, full.minZ() >> 4);
            if (now != settled) quiet = 0;
            settled = now;
        }
        List<AtlasPackets.Part> first = request(player, 1, full, 0L);
        AtlasTile tile = decode(full, first);
        int column = tile.columnAt(spawn.getX(), spawn.getZ());
        assertEquals(3, tile.source[column]);
        assertEquals(top(level, spawn), tile.surface[column]);

        // The same revision is unchanged; a block changed in an explored chunk makes a new tile.
        assertEquals(List.of(AtlasPackets.Part.unchanged(2).count()), request(player, 2, full, first.getFirst().revision())
                .stream().map(AtlasPackets.Part::count).toList());
        assertEquals(0, parts(2).getFirst().bytes().length);
        long before = world.surfaceRevision(world.explored(player.getUUID(), full.minX() >> 4, full.minZ() >> 4),
                full.minX() >> 4, full.minZ() >> 4);
        level.setBlock(spawn.atY(spawn.getY() + 8), Blocks.STONE.defaultBlockState(), 3);
        tickUntil(() -> world.surfaceRevision(world.explored(player.getUUID(), full.minX() >> 4, full.minZ() >> 4),
                full.minX() >> 4, full.minZ() >> 4) != before);
        List<AtlasPackets.Part> changed = request(player, 3, full, first.getFirst().revision());
        assertNotEquals(first.getFirst().revision(), changed.getFirst().revision());
        assertEquals(top(level, spawn), decode(full, changed).surface[column]);
        assertEquals(spawn.getY() + 9, top(level, spawn));

        // The region around the spawn: seed terrain, the roads built and the villages found.
        AtlasTile.Key wide = new AtlasTile.Key(Math.floorDiv(spawn.getX(), 1024), Math.floorDiv(spawn.getZ(), 1024), AtlasLod.SIXTEEN, true);
        AtlasTile region = decode(wide, request(player, 4, wide, 0L));
        assertFalse(region.roads.isEmpty());
        assertFalse(region.markers.isEmpty());
        assertTrue(region.markers.stream().allMatch(marker -> "predicted".equals(marker.status())));
        int filled = 0;
        for (byte source : region.source) if (source != 0) filled++;
        assertTrue(filled > 1000, "terrain columns " + filled);

        // A cancelled request gets no reply.
        AtlasRequests.accept(player, new AtlasPackets.Request(5, wide.atLod(AtlasLod.EIGHT), 0L), send);
        AtlasRequests.cancel(player, new AtlasPackets.Cancel(5));
        for (int i = 0; i < 20; i++) server.tickServer();
        assertTrue(parts(5).isEmpty());

        // Coverage marks the cells that hold map data.
        AtlasRequests.acceptCoverage(player, new AtlasPackets.CoverageRequest(6, AtlasCoverage.Key.at(full)), send);
        tickUntil(() -> received.stream().anyMatch(p -> p instanceof AtlasPackets.Coverage c && c.seq() == 6));
        AtlasPackets.Coverage coverage = (AtlasPackets.Coverage) received.stream()
                .filter(p -> p instanceof AtlasPackets.Coverage c && c.seq() == 6).findFirst().orElseThrow();
        assertTrue(AtlasCoverage.contains(coverage.mask(), full));

        // Teleport to a visible marker: refused without the right, done in creative.
        StructureInfo village = StructureFileStorage.getStructureSnapshot(level).locations().structureInfos().getFirst();
        List<AtlasPackets.TeleportResult> results = new ArrayList<>();
        AtlasTeleports.accept(player, new AtlasPackets.TeleportRequest(7, village.pos().getX(), village.pos().getZ()), results::add);
        assertEquals(AtlasPackets.TeleportStatus.DENIED, results.getLast().status());
        player.setCreative(true);
        AtlasTeleports.accept(player, new AtlasPackets.TeleportRequest(8, spawn.getX() + 3, spawn.getZ() + 3), results::add);
        assertEquals(AtlasPackets.TeleportStatus.INVALID_TARGET, results.getLast().status());
        AtlasTeleports.accept(player, new AtlasPackets.TeleportRequest(9, village.pos().getX(), village.pos().getZ()), results::add);
        tickUntil(() -> results.getLast().seq() == 9);
        assertEquals(AtlasPackets.TeleportStatus.SUCCESS, results.getLast().status());
        assertEquals(village.pos().getX(), player.blockPosition().getX());

        // A player who left may no longer read the map.
        server.stopServer();
        assertNull(AtlasWorld.find(level));
        AtlasRequests.accept(player, new AtlasPackets.Request(10, full, 0L), send);
        assertEquals(new AtlasPackets.Access(false), received.getLast());
    }
}
