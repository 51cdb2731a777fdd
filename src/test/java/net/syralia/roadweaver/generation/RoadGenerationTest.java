/*
 * Drives the road generation services against an in-test server on a temporary world, checking
 * what gets built, saved and restored. The first test starts a world, inspects the spawn cabin and
 * the road blocks, then reopens the same folder to show that saved roads are reused. The second
 * plans roads without starting the server, lets idle generation react to a player's position, and
 * follows one connection through a restart, path cache lookups, building and sign text. The
 * services are called statically and keep state, so reset clears them after every test.
 */
package net.syralia.roadweaver.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;
import net.syralia.roadweaver.core.model.ConnectionStatus;
import net.syralia.roadweaver.core.model.RoadData;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.persistence.WorldDataProvider;
import net.syralia.roadweaver.persistence.sharded.RoadShardStorage;
import net.syralia.roadweaver.planning.RoadPlanningService;
import net.syralia.roadweaver.planning.path.PlannedPathCache;
import net.syralia.roadweaver.terrain.prediction.SeedTerrainService;
import net.syralia.roadweaver.util.PlanningUtils;
import net.syralia.roadweaver.worldgen.road.decoration.text.SignTextService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoadGenerationTest {
    /**
     * One folder per test method, shared by every server() call within it, which is what lets a
     * second server reopen the first one's world.
     */
    @TempDir
    Path dir;

    private MinecraftServer server() throws IOException {
        Path config = dir.resolve("roadweaver.json");
        // The config selects the CPU seed sampling backend and is loaded before the server is
        // built, so the services read these settings.
        Files.writeString(config, "{\"experimental\": {\"seedSamplingBackend\": \"CPU\"}}");
        ConfigService.load(config);
        return new MinecraftServer(dir.resolve("world"), 42L, (ready, total) -> { });
    }

    private static List<RoadData> roads(ServerLevel level) {
        List<RoadData> roads = new ArrayList<>();
        // Collects the roads the shard query returns for a box of ±100,000 blocks around the
        // origin, in the order the query yields them.
        RoadShardStorage.queryRect(level, -100_000, -100_000, 100_000, 100_000).forEach(roads::add);
        return roads;
    }

    private static List<StructureConnection> saved(ServerLevel level) {
        return WorldDataProvider.getInstance().getStructureConnections(level);
    }

    private static ConnectionStatus status(ServerLevel level, StructureConnection connection) {
        // Reads the saved list afresh and picks the entry for the same edge, so the status
        // reflects the latest save; orElseThrow fails the test if the connection is gone.
        return saved(level).stream().filter(c -> PlanningUtils.sameEdge(c, connection)).findFirst().orElseThrow().status();
    }

    @AfterEach
    void reset() {
        // Generation is stopped first, then planning, terrain prediction and pending sign text are
        // cleared, so no state carries into the next test.
        RoadGenerationService.onServerStopping();
        RoadPlanningService.resetAll();
        SeedTerrainService.clearAll();
        SignTextService.clearPending();
    }

    @Test
    void newWorldBuildsItsFirstRoadsAndCabinThenSkipsThemOnTheNextStart() throws IOException {
        MinecraftServer server = server();
        server.startServer();
        ServerLevel level = server.overworld();

        // The spawn is the cabin's: a floor of planks below, room inside, a roof above.
        BlockPos spawn = server.getWorldData().getRespawnData().pos();
        // The block under the spawn, the two at and above it, and the one three up check the
        // floor, the headroom and the roof.
        assertTrue(level.getBlockState(spawn.below()).is(Blocks.OAK_PLANKS));
        assertTrue(level.getBlockState(spawn).isAir() && level.getBlockState(spawn.above()).isAir());
        assertTrue(level.getBlockState(spawn.atY(spawn.getY() + 3)).is(Blocks.OAK_PLANKS));

        // The roads stand as blocks along their centre lines, climbing at most one block every two points.
        List<RoadData> roads = roads(level);
        assertFalse(roads.isEmpty());
        assertTrue(saved(level).stream().anyMatch(c -> c.status() == ConnectionStatus.COMPLETED));
        for (RoadData road : roads) {
            for (int i = 0; i < road.roadSegmentList().size(); i++) {
                BlockPos middle = road.roadSegmentList().get(i).middlePos();
                var surface = level.getBlockState(middle.below());
                assertTrue(surface.is(Blocks.DIRT_PATH) || surface.is(Blocks.COBBLESTONE)
                        || surface.is(Blocks.OAK_PLANKS) || surface.is(Blocks.SPRUCE_PLANKS) || surface.is(Blocks.STONE_BRICKS), middle + " " + surface);
                // Heights are compared with the point two back: 64 at i-2 and 65 at i passes,
                // while 66 would fail.
                if (i >= 2) assertTrue(Math.abs(road.targetY().get(i) - road.targetY().get(i - 2)) <= 1);
            }
        }
        server.stopServer();

        // The next start reads the saved road shards and runs no initial generation.
        MinecraftServer again = server();
        int connections = saved(again.overworld()).size();
        again.startServer();
        // The whole road list, compared with equals, must match what the first run saved.
        assertEquals(roads, roads(again.overworld()));
        assertEquals(connections, saved(again.overworld()).size());
        assertFalse(InitialGenManager.shouldRunInitialGeneration(again.overworld()));
    }

    @Test
    void idleGenerationBuildsNearAMovingPlayerAndItsSignsAreWrittenWhenReady() throws IOException {
        ServerLevel level = server().overworld();
        // Planning runs on a server that was never started, and both started hooks are then called
        // by hand to bring generation up.
        RoadPlanningService.planInitial(level);
        StructureConnection target = saved(level).getFirst();
        RoadGenerationService.onServerStarted();
        IdleRoadGenerationService.onServerStarted();

        // Far from every structure nothing is built.
        ServerPlayer player = new ServerPlayer("walker", level, new BlockPos(5000, 70, 5000));
        // A tick for the player followed by a tick for the level is the order used each time the
        // player moves.
        IdleRoadGenerationService.tickPlayer(player);
        IdleRoadGenerationService.tick(level);
        assertTrue(RoadGenerationService.idle(level));

        // Near one the road is queued and GENERATING; a restart keeps it so. Its path, saved under other
        // terrain, is not found: it is searched again, and then queued again.
        player.teleportTo(level, target.from().above());
        IdleRoadGenerationService.tickPlayer(player);
        IdleRoadGenerationService.tick(level);
        assertFalse(RoadGenerationService.idle(level));
        assertEquals(ConnectionStatus.GENERATING, status(level, target));
        // Calling the stopping and then the started hooks restarts the services, and the status
        // must stay GENERATING through it.
        RoadGenerationService.onServerStopping();
        RoadGenerationService.onServerStarted();
        IdleRoadGenerationService.onServerStarted();
        assertEquals(ConnectionStatus.GENERATING, status(level, target));
        PathfindingCostConfig costs = target.settings().generation().pathfinding();
        // An empty path is registered for the target under FULL_REGION sampling, yet the lookup
        // under SEED_PREDICTION finds nothing, so cache entries are kept apart by sampling mode.
        PlannedPathCache.register(level, TerrainSamplingMode.FULL_REGION, costs, Map.of(target, List.of()));
        assertTrue(PlannedPathCache.find(level, TerrainSamplingMode.SEED_PREDICTION, costs, target).isEmpty());
        // Resuming pending plans searches the target again and blocks until that finishes;
        // afterwards the SEED_PREDICTION entry exists and the status is unchanged.
        RoadPlanningService.resumePending(level).join();
        assertTrue(PlannedPathCache.find(level, TerrainSamplingMode.SEED_PREDICTION, costs, target).isPresent());
        assertEquals(ConnectionStatus.GENERATING, status(level, target));
        IdleRoadGenerationService.tickPlayer(player);
        IdleRoadGenerationService.tick(level);
        assertFalse(RoadGenerationService.idle(level));
        // Counting ticks until idle shows that the build is spread over several ticks; a build
        // finished in one tick fails the ticks > 1 check.
        int ticks = 0;
        while (!RoadGenerationService.idle(level)) {
            RoadGenerationService.tick(level);
            ticks++;
        }
        assertTrue(ticks > 1, "built in one tick");
        assertEquals(1, roads(level).size());
        assertEquals(ConnectionStatus.COMPLETED, status(level, target));
        assertEquals(1, saved(level).stream().filter(c -> c.status() == ConnectionStatus.COMPLETED).count());
        // The road follows its cached path, the nodes resolved on accurate terrain.
        assertEquals(PlannedPathCache.find(level, TerrainSamplingMode.SEED_PREDICTION, costs, target)
                        .orElseThrow().stream().map(p -> List.of(p.getX(), p.getZ())).toList(),
                roads(level).getFirst().roadSegmentList().stream().map(s -> List.of(s.middlePos().getX(), s.middlePos().getZ())).toList());

        // The sign beside the road's start gets its text once its chunk is ready, not before.
        BlockPos start = roads(level).getFirst().roadSegmentList().getFirst().middlePos();
        // Searches a 5 by 5 square around the road's first point, at its height, and stops at the
        // first sign block entity found.
        BlockPos post = null;
        for (int dx = -2; dx <= 2 && post == null; dx++) {
            for (int dz = -2; dz <= 2 && post == null; dz++) {
                BlockPos at = new BlockPos(start.getX() + dx, start.getY(), start.getZ() + dz);
                if (level.getBlockEntity(at) instanceof SignBlockEntity) post = at;
            }
        }
        SignBlockEntity sign = assertInstanceOf(SignBlockEntity.class, level.getBlockEntity(post));
        SignText blank = sign.getText(true);
        SignTextService.tick(level);
        // Before the chunk is reported ready, a tick leaves the very same SignText object in
        // place.
        assertSame(blank, sign.getText(true));
        // The chunk comes from shifting block coordinates right by 4: x = 37 gives chunk 2, and x
        // = -1 gives chunk -1.
        SignTextService.onChunkReady(level, new ChunkPos(post.getX() >> 4, post.getZ() >> 4));
        SignTextService.tick(level);
        // assertNotSame only shows that a new text object was set, not what it says.
        assertNotSame(blank, sign.getText(true));
    }
}
