/*
 * Starts one world with the mod's hooks for the whole class, joins a single player, and sends
 * atlas requests for tiles, coverage, teleports and access as a client would. Every payload the
 * server sends passes through its codec into the received list. Each request carries its own
 * sequence number so its answers can be picked out of that list. The world, player, spawn and
 * counter are static and shared, so the tests run against accumulated state, and the test that
 * stops the server is ordered last.
 */
package net.syralia.roadweaver.map.atlas;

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
import net.syralia.roadweaver.core.model.ConnectionStatus;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.generation.RoadGenerationService;
import net.syralia.roadweaver.network.payload.AtlasPackets;
import net.syralia.roadweaver.persistence.ConnectionListUpdater;
import net.syralia.roadweaver.persistence.WorldDataProvider;
import net.syralia.roadweaver.planning.RoadPlanningService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** A world started with the mod's hooks, one player, and the atlas requests as the server answers them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AtlasServerTest {
    /** Kept: a prediction job may still finish writing a tile after the server stops, as PredictionStore.close does not wait. */
    @TempDir(cleanup = CleanupMode.NEVER)
    static Path dir;
    /**
     * Shared by every test; it is started once in startAWorldAndJoin and stopped only by the last
     * test.
     */
    static MinecraftServer server;
    static ServerLevel level;
    static AtlasWorld world;
    static ServerPlayer player;
    static BlockPos spawn;
    /**
     * Raised before each request, so parts and coverage replies can be matched to the request that
     * asked for them.
     */
    static int seq;

    /**
     * Grows for the whole run and is never cleared between tests, which is why every lookup
     * filters by sequence number.
     */
    private static final List<CustomPacketPayload> received = new ArrayList<>();

    /** What the client receives: each payload goes through its codec. */
    private static <T extends CustomPacketPayload> void receive(T payload, StreamCodec<FriendlyByteBuf, T> codec) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Encoding and decoding in one buffer means the tests read the decoded copy, so a codec
        // that drops a field shows up as a failed assertion.
        codec.encode(buf, payload);
        received.add(codec.decode(buf));
    }

    private static final Consumer<CustomPacketPayload> send = payload -> {
        // Only the three atlas payload types are expected here; any other type throws and fails
        // the request.
        switch (payload) {
            case AtlasPackets.Part part -> receive(part, AtlasPackets.Part.CODEC);
            case AtlasPackets.Coverage coverage -> receive(coverage, AtlasPackets.Coverage.CODEC);
            case AtlasPackets.Access access -> receive(access, AtlasPackets.Access.CODEC);
            default -> throw new IllegalArgumentException(payload.toString());
        }
    };

    @BeforeAll
    static void startAWorldAndJoin() throws Exception {
        // The host is initialized on the temporary folder before the config under it is written
        // and loaded.
        Host.initialize(dir);
        Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("roadweaver.json"), "{\"experimental\": {\"seedSamplingBackend\": \"CPU\"}}");
        ConfigService.load(dir.resolve("config/roadweaver.json"));
        server = new MinecraftServer(dir.resolve("world"), 42L, (ready, total) -> { });
        server.startServer();
        level = server.overworld();
        // find must return atlas state for a running level; the last test checks that it returns
        // null once the server has stopped.
        world = AtlasWorld.find(level);
        assertNotNull(world);
        player = server.joinPlayer("Mapper");
        // The plan around the player, which the ticks would start, ends before the tests read road revisions.
        RoadPlanningService.planAroundPlayer(player).join();
        spawn = player.blockPosition();
        // Spawn block coordinates shift right by 4 to give the chunk, and the server is ticked
        // until that chunk's explored surface can be read.
        tickUntil(() -> world.readExploredSurface(spawn.getX() >> 4, spawn.getZ() >> 4, true) != null);
    }

    private static void tickUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 ticks with a 5 ms sleep each, so the sleeps alone add up to 2 seconds before
        // the assertion reports a timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            server.tickServer();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    private static List<AtlasPackets.Part> parts(int seq) {
        return received.stream().filter(p -> p instanceof AtlasPackets.Part part && part.seq() == seq)
                .map(p -> (AtlasPackets.Part) p).toList();
    }

    /** Requests the tile and returns its parts once the last has come. */
    private static List<AtlasPackets.Part> request(AtlasTile.Key key, long known) throws InterruptedException {
        // The new number is kept in a local so the lambda below reads this request's value even
        // after the field moves on.
        int seq = ++AtlasServerTest.seq;
        AtlasRequests.accept(player, new AtlasPackets.Request(seq, key, known), send);
        // The first part's count gives the total, so waiting stops once at least that many parts
        // with this number have arrived.
        tickUntil(() -> !parts(seq).isEmpty() && parts(seq).size() >= parts(seq).getFirst().count());
        return parts(seq);
    }

    private static AtlasTile decode(AtlasTile.Key key, List<AtlasPackets.Part> parts) throws IOException {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // The parts' bytes are joined in the order they were received, then read as one gzip
        // stream.
        for (AtlasPackets.Part part : parts) joined.write(part.bytes());
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(joined.toByteArray())))) {
            return AtlasTile.read(key, in, 8 << 20);
        }
    }

    /** One above the highest block of the column. */
    private static int top(BlockPos pos) {
        // Walks down from the level's top while the block is air: a highest block at y = 70 gives
        // 71, and an all-air column ends at minY + 1.
        int y = level.getMaxY();
        while (y > level.getMinY() && level.getBlockState(pos.atY(y)).isAir()) y--;
        return y + 1;
    }

    private static long surfaceRevision(AtlasTile.Key key) {
        // The key's minimum block coordinates shift right by 4 to give the chunk, whose
        // exploration state for this player is passed along with it.
        return world.surfaceRevision(world.explored(player.getUUID(), key.minX() >> 4, key.minZ() >> 4),
                key.minX() >> 4, key.minZ() >> 4);
    }

    @Test
    void anExploredTileIsSentAtFullResolutionAndAgainWhenABlockChanges() throws Exception {
        // The player must be allowed to see the spawn chunk's surface before any tile is
        // requested.
        assertTrue(world.permitsSurface(player.getUUID(), spawn.getX() >> 4, spawn.getZ() >> 4));
        // The spawn's tile at full resolution: explored surface with its voxels, once every capture is stored.
        AtlasTile.Key full = new AtlasTile.Key(Math.floorDiv(spawn.getX(), 64), Math.floorDiv(spawn.getZ(), 64), AtlasLod.FULL, true);
        // The revision is sampled every tick and the quiet count starts over on each change, so
        // the request waits until about 20 ticks in a row, 20 ms apart, see the same revision.
        long settled = -1;
        for (int quiet = 0; quiet < 20; quiet++) {
            server.tickServer();
            Thread.sleep(20);
            long now = surfaceRevision(full);
            if (now != settled) quiet = 0;
            settled = now;
        }
        // A known revision of 0 asks for the whole tile.
        List<AtlasPackets.Part> first = request(full, 0L);
        AtlasTile tile = decode(full, first);
        int column = tile.columnAt(spawn.getX(), spawn.getZ());
        assertEquals(3, tile.source[column]);
        // The surface height of the spawn column is one above its highest block, as top computes
        // it.
        assertEquals(top(spawn), tile.surface[column]);

        // The same revision is unchanged; a block changed in an explored chunk makes a new tile.
        List<AtlasPackets.Part> same = request(full, first.getFirst().revision());
        // Asking with the revision already held yields a single part with the same count as
        // Part.unchanged and no bytes.
        assertEquals(List.of(AtlasPackets.Part.unchanged(seq).count()), same.stream().map(AtlasPackets.Part::count).toList());
        assertEquals(0, same.getFirst().bytes().length);
        long before = surfaceRevision(full);
        // A stone placed 8 above the spawn becomes the column's highest block, so the next tile
        // must report y + 9.
        level.setBlock(spawn.atY(spawn.getY() + 8), Blocks.STONE.defaultBlockState(), 3);
        // The tile is asked for again only after the surface revision has moved past the value
        // read before setBlock.
        tickUntil(() -> surfaceRevision(full) != before);
        List<AtlasPackets.Part> changed = request(full, first.getFirst().revision());
        // The old revision is sent as known, yet a new revision comes back because the block
        // change moved it.
        assertNotEquals(first.getFirst().revision(), changed.getFirst().revision());
        assertEquals(spawn.getY() + 9, decode(full, changed).surface[column]);
    }

    @Test
    void theRegionTileHoldsSeedTerrainRoadsAndVillagesAndACancelledOneIsNotSent() throws Exception {
        // The region key is the spawn's position floor-divided by 1024, at LOD SIXTEEN.
        AtlasTile.Key wide = new AtlasTile.Key(Math.floorDiv(spawn.getX(), 1024), Math.floorDiv(spawn.getZ(), 1024), AtlasLod.SIXTEEN, true);
        AtlasTile region = decode(wide, request(wide, 0L));
        assertFalse(region.roads.isEmpty());
        assertFalse(region.markers.isEmpty());
        assertTrue(region.markers.stream().allMatch(marker -> "predicted".equals(marker.status())));
        int filled = 0;
        for (byte source : region.source) if (source != 0) filled++;
        // More than 1000 columns with a non-zero source are required, so the region holds seed
        // terrain in bulk.
        assertTrue(filled > 1000, "terrain columns " + filled);

        int cancelled = ++seq;
        // The same region at LOD EIGHT is cancelled straight after it is accepted, before any tick
        // could answer it; 20 ticks later no part with its number may have arrived.
        AtlasRequests.accept(player, new AtlasPackets.Request(cancelled, wide.atLod(AtlasLod.EIGHT), 0L), send);
        AtlasRequests.cancel(player, new AtlasPackets.Cancel(cancelled));
        for (int i = 0; i < 20; i++) server.tickServer();
        assertTrue(parts(cancelled).isEmpty());
    }

    @Test
    void coverageMarksTheCellsThatHoldMapData() throws Exception {
        // floorDiv keeps negative coordinates in the right tile: x = -10 gives tile -1, where
        // integer division would give 0.
        AtlasTile.Key full = new AtlasTile.Key(Math.floorDiv(spawn.getX(), 64), Math.floorDiv(spawn.getZ(), 64), AtlasLod.FULL, true);
        int asked = ++seq;
        // Coverage is asked for the key that contains the spawn's full-resolution tile, and the
        // reply is found by its sequence number.
        AtlasRequests.acceptCoverage(player, new AtlasPackets.CoverageRequest(asked, AtlasCoverage.Key.at(full)), send);
        tickUntil(() -> received.stream().anyMatch(p -> p instanceof AtlasPackets.Coverage c && c.seq() == asked));
        AtlasPackets.Coverage coverage = (AtlasPackets.Coverage) received.stream()
                .filter(p -> p instanceof AtlasPackets.Coverage c && c.seq() == asked).findFirst().orElseThrow();
        assertTrue(AtlasCoverage.contains(coverage.mask(), full));
    }

    @Test
    void aTeleportToAPlaceWithoutAVisibleMarkerIsRefused() {
        // Permission level 4 is set before the request, and the results list is checked without
        // ticking, so the answer arrives within the accept call.
        player.setPermissionLevel(4);
        List<AtlasPackets.TeleportResult> results = new ArrayList<>();
        AtlasTeleports.accept(player, new AtlasPackets.TeleportRequest(++seq, spawn.getX() + 3, spawn.getZ() + 3), results::add);
        assertEquals(List.of(new AtlasPackets.TeleportResult(seq, AtlasPackets.TeleportStatus.INVALID_TARGET)), results);
    }

    @Test
    void aStoredSurfaceGivesTheLodOfAChunkThatHasNone() throws Exception {
        // A chunk two LOD pages away whose surface is stored (the spawn chunk's, copied) but that has no LOD
        // summary: reading the surface queues one, and the explored chunk shows on a LOD tile.
        int chunkX = (spawn.getX() >> 4) + 64, chunkZ = spawn.getZ() >> 4;
        // The target chunk is 64 chunks, or 1024 blocks, east of the spawn chunk, and the spawn
        // chunk's stored surface file is copied to its path.
        Path stored = world.surfacePath(chunkX, chunkZ);
        Files.createDirectories(stored.getParent());
        Files.copy(world.surfacePath(spawn.getX() >> 4, spawn.getZ() >> 4), stored);
        // Recording exploration makes the copied chunk count as explored by this player.
        world.exploration.record(player.getUUID(), chunkX, chunkZ);
        // The LOD FOUR key floor-divides the chunk's block x and z by 256, and its last argument
        // is false, unlike the surface keys above.
        AtlasTile.Key key = new AtlasTile.Key(Math.floorDiv(chunkX * 16, 256), Math.floorDiv(chunkZ * 16, 256), AtlasLod.FOUR, false);
        long before = world.lod.revision(key);
        // Reading the surface with false must succeed; the LOD data is then flushed, and the test
        // waits for the revision to move past the value read before.
        assertNotNull(world.readExploredSurface(chunkX, chunkZ, false));
        world.lod.flush();
        tickUntil(() -> world.lod.revision(key) != before);
        AtlasTile tile = decode(key, request(key, 0L));
        // The checked column is two blocks in from the chunk's corner on both axes.
        assertEquals(3, tile.source[tile.columnAt(chunkX * 16 + 2, chunkZ * 16 + 2)]);
    }

    @Test
    void aQueuedRoadAndItsBuildingMoveEveryRoadRevision() throws Exception {
        // A built connection planned again, as the road change listener sees it.
        StructureConnection road = WorldDataProvider.getInstance().getStructureConnections(level).getFirst();
        ConnectionListUpdater.transition(level, road, ConnectionStatus.PLANNED, ConnectionStatus.COMPLETED);
        // Cells are block coordinates shifted right by 6, so x = 200 gives cell 3; the probe at
        // cell 1000 uses the same units and lies 64,000 blocks out.
        int cellX = road.from().getX() >> 6, cellZ = road.from().getZ() >> 6;
        long far = world.roadRevisions.at(1000, 1000, 1000, 1000);
        assertTrue(RoadGenerationService.enqueue(level, road));
        long queued = world.roadRevisions.at(1000, 1000, 1000, 1000);
        // Queueing alone raises the far cell's revision, before any tick runs.
        assertTrue(queued > far);
        long before = world.roadRevisions.at(cellX, cellZ, cellX, cellZ);
        tickUntil(() -> RoadGenerationService.idle(level));
        // Once generation goes idle, the revision of the road's own starting cell has moved as
        // well.
        assertTrue(world.roadRevisions.at(cellX, cellZ, cellX, cellZ) > before);
        // The built road's planned line leaves tiles far from the road too.
        assertTrue(world.roadRevisions.at(1000, 1000, 1000, 1000) > queued);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aPlayerMayNoLongerReadTheMapOnceTheServerStopped() throws Exception {
        // This test carries the highest order because it stops the shared server, which all the
        // other tests need running.
        server.stopServer();
        assertNull(AtlasWorld.find(level));
        AtlasRequests.accept(player, new AtlasPackets.Request(++seq, new AtlasTile.Key(0, 0, AtlasLod.FULL, true), 0L), send);
        // The refusal is the last payload sent, delivered during the accept call without a tick.
        assertEquals(new AtlasPackets.Access(false), received.getLast());
    }
}
