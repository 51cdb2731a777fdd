/*
 * Runs road planning end to end on a seed-42 level, with CPU seed sampling and raw-path debug
 * records switched on. overworld() writes that config and builds the level. saved() reads the
 * persisted connections, and cachedPath() looks up an edge's stored path under seed prediction
 * with the edge's own pathfinding settings. The tests cover initial planning and its resume after
 * the cached paths are deleted, edges saved as FAILED under a tiny step budget, and per-cell
 * planning around a moving player. reset() clears RoadPlanningService and SeedTerrainService after
 * each test.
 */
package net.syralia.roadweaver.planning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;
import net.syralia.roadweaver.core.model.ConnectionStatus;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.persistence.StructureFileStorage;
import net.syralia.roadweaver.persistence.WorldDataProvider;
import net.syralia.roadweaver.persistence.files.FileBackedAccurateSampleStore;
import net.syralia.roadweaver.planning.path.PlannedPathCache;
import net.syralia.roadweaver.planning.path.RawPathDebugService;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.terrain.prediction.SeedTerrainService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoadPlanningServiceTest {
    @TempDir
    Path dir;

    private ServerLevel overworld(String experimental) throws IOException {
        Path config = dir.resolve("roadweaver.json");
        // The argument is spliced inside the experimental object right after the backend key, so a
        // non-empty value must begin with a comma.
        Files.writeString(config, "{\"experimental\": {\"seedSamplingBackend\": \"CPU\"" + experimental
                + "}, \"planning\": {\"debugRawPaths\": true}}");
        ConfigService.load(config);
        // A second call opens the same world directory, and the restart in the first test relies
        // on that.
        return new MinecraftServer(dir.resolve("world"), 42L, (ready, total) -> { }).overworld();
    }

    private static List<StructureConnection> saved(ServerLevel level) {
        return WorldDataProvider.getInstance().getStructureConnections(level);
    }

    /** Ends and status; the settings are compared by the paths they find. */
    private static List<List<Object>> outline(List<StructureConnection> edges) {
        return edges.stream().map(edge -> List.<Object>of(edge.from(), edge.to(), edge.status())).toList();
    }

    private static Optional<List<BlockPos>> cachedPath(ServerLevel level, StructureConnection edge) {
        return PlannedPathCache.find(level, TerrainSamplingMode.SEED_PREDICTION, edge.settings().generation().pathfinding(), edge);
    }

    @AfterEach
    void reset() {
        RoadPlanningService.resetAll();
        SeedTerrainService.clearAll();
    }

    @Test
    void regionIsPlannedEndToEndAndResumedAfterARestart() throws Exception {
        ServerLevel level = overworld("");
        RoadPlanningService.planInitial(level);

        assertTrue(StructureFileStorage.getStructureSnapshot(level).locations().structureInfos().size() >= 3);
        List<StructureConnection> edges = saved(level);
        assertFalse(edges.isEmpty());
        for (StructureConnection edge : edges) {
            assertEquals(ConnectionStatus.PLANNED, edge.status());
            List<BlockPos> path = cachedPath(level, edge).orElseThrow();
            // Same shape rule as the pathfinder tests: the start column matches exactly, and the
            // end may be off by at most one block in Manhattan distance.
            assertEquals(List.of(edge.from().getX(), edge.from().getZ()), List.of(path.getFirst().getX(), path.getFirst().getZ()));
            assertTrue(Math.abs(path.getLast().getX() - edge.to().getX()) + Math.abs(path.getLast().getZ() - edge.to().getZ()) < 2);
        }
        // Each seed path was searched again on accurate samples, which are saved: every node stands on its
        // column's sampled ground, and the debug record near the start holds resolved nodes.
        FileBackedAccurateSampleStore samples = FileBackedAccurateSampleStore.forLevel(level);
        Map<Long, Map<Integer, AccurateHeightSample>> tiles = new HashMap<>();
        Set<BlockPos> nodes = new HashSet<>();
        for (StructureConnection edge : edges) {
            for (BlockPos node : cachedPath(level, edge).orElseThrow()) {
                // Tiles are 256 blocks square: the tile is coordinate >> 8, and the entry is (z &
                // 255) * 256 + (x & 255). For node (-3, y, 260) that is tile (-1, 1) and entry 4 *
                // 256 + 253 = 1277. computeIfAbsent reads each tile from the store only once.
                AccurateHeightSample sample = tiles.computeIfAbsent(AccurateHeightSample.key(node.getX() >> 8, node.getZ() >> 8),
                        tile -> samples.readExisting(node.getX() >> 8, node.getZ() >> 8)).get((node.getZ() & 255) * 256 + (node.getX() & 255));
                // A node may stand on either heightmap of its column's sample.
                assertTrue(node.getY() == sample.motionBlockingNoLeaves() || node.getY() == sample.worldSurfaceWg(), node + " " + sample);
                nodes.add(node);
            }
        }
        StructureConnection first = edges.getFirst();
        // Every accurate node that the debug service recorded near the first edge's start must
        // also be a node of some cached path.
        List<BlockPos> drawn = RawPathDebugService.nearby(level, first.from().getX(), first.from().getZ()).stream()
                .flatMap(path -> path.accurate().stream()).toList();
        assertFalse(drawn.isEmpty());
        assertTrue(nodes.containsAll(drawn));

        // After a restart that lost the cached paths, the saved edges come back and are searched again.
        try (Stream<Path> files = Files.walk(dir.resolve("world/roadweaver/planned_paths"))) {
            // Reverse order visits files before the directories that hold them, so each directory
            // is already empty when its delete runs.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
        SeedTerrainService.clearAll();
        ServerLevel restarted = overworld("");
        assertEquals(outline(edges), outline(saved(restarted)));
        // The saved edges survive the restart, but the lookup for the first one now comes back
        // empty.
        assertTrue(cachedPath(restarted, first).isEmpty());
        // get() blocks until the resumed searches finish, so every edge can be checked for a
        // cached path.
        RoadPlanningService.resumePending(restarted).get();
        for (StructureConnection edge : saved(restarted)) assertTrue(cachedPath(restarted, edge).isPresent());
    }

    @Test
    void edgesWithoutAPathAreSavedAsFailed() throws Exception {
        // Five expansions reach no structure.
        ServerLevel level = overworld(", \"pathfinding\": {\"aStarMaxSteps\": 5}");
        RoadPlanningService.planInitial(level);
        List<StructureConnection> edges = saved(level);
        assertFalse(edges.isEmpty());
        assertTrue(edges.stream().allMatch(edge -> edge.status() == ConnectionStatus.FAILED));
        // Failed edges are not searched again on resume.
        assertTrue(RoadPlanningService.resumePending(level).isDone());
    }

    @Test
    void planningFollowsAMovingPlayerOncePerCell() throws Exception {
        ServerLevel level = overworld("");
        ServerPlayer player = new ServerPlayer("walker", level, new BlockPos(1500, 70, 100));
        var plan = RoadPlanningService.planAroundPlayer(player);
        assertNotNull(plan);
        plan.get();
        int planned = saved(level).size();
        assertTrue(planned > 0);
        // Both ends of every edge must lie within 1024 blocks of x 1536 along X.
        assertTrue(saved(level).stream().allMatch(edge -> Math.max(Math.abs(edge.from().getX() - 1536), Math.abs(edge.to().getX() - 1536)) <= 1024));
        // The same cell is not planned twice; the next cell is.
        player.teleportTo(level, new BlockPos(1900, 70, 900));
        // The test treats (1500,100) and (1900,900) as one cell, so this call schedules nothing
        // and returns null. (2100,100) is treated as the next cell.
        assertNull(RoadPlanningService.planAroundPlayer(player));
        player.teleportTo(level, new BlockPos(2100, 70, 100));
        RoadPlanningService.planAroundPlayer(player).get();
        assertTrue(saved(level).size() > planned);
    }
}
