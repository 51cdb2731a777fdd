/*
 * Checks the raw pathfinders in two ways. First, every algorithm in the cost config's enum
 * searches seed-predicted terrain of a seed-42 level: it must return a connected path to a
 * reachable goal and report failure for a goal off the sampled area. Second, the predicted A*
 * alone runs over a small synthetic field, with water and a ridge drawn by predicates, to show
 * that each cost weight steers the route. costs() builds the config each search reads, and
 * assertConnected checks the shape every returned path must have.
 */
package net.syralia.roadweaver.pathfinding.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.config.sub.PathfindingCostConfig;
import net.syralia.roadweaver.pathfinding.PathResult;
import net.syralia.roadweaver.terrain.TerrainSamplingCache;
import net.syralia.roadweaver.terrain.api.PathTerrainField;
import net.syralia.roadweaver.terrain.prediction.SeedTerrainService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathfindersTest {
    @TempDir
    Path dir;

    /**
     * Only the keys named in the JSON fragment come from Gson; useBlockSteps and then sanitize run
     * on the result before any search reads it.
     */
    private static PathfindingCostConfig costs(String json) {
        PathfindingCostConfig costs = new com.google.gson.Gson().fromJson(json, PathfindingCostConfig.class);
        costs.useBlockSteps();
        costs.sanitize();
        return costs;
    }

    /**
     * Y is ignored throughout. The first node must stand in the start column. The last may be at
     * most Manhattan distance 1 from the end column: for an end at (200,180), (201,180) passes but
     * (201,181) fails. Each step must have a Chebyshev distance of exactly 1, so a gap or a
     * repeated node fails. An empty path fails at getFirst.
     */
    private static void assertConnected(List<BlockPos> path, BlockPos start, BlockPos end) {
        assertTrue(path.getFirst().getX() == start.getX() && path.getFirst().getZ() == start.getZ());
        assertTrue(Math.abs(path.getLast().getX() - end.getX()) + Math.abs(path.getLast().getZ() - end.getZ()) < 2);
        for (int i = 1; i < path.size(); i++) {
            assertTrue(Math.max(Math.abs(path.get(i).getX() - path.get(i - 1).getX()),
                    Math.abs(path.get(i).getZ() - path.get(i - 1).getZ())) == 1, "gap at " + i);
        }
    }

    @Test
    void everyAlgorithmFindsAPathOverPredictedTerrainAndFailsCleanlyWithoutOne() throws IOException {
        Path config = dir.resolve("roadweaver.json");
        Files.writeString(config, "{\"experimental\": {\"seedSamplingBackend\": \"CPU\"}}");
        ConfigService.load(config);
        ServerLevel level = new MinecraftServer(dir.resolve("world"), 42L, (ready, total) -> { }).overworld();
        // Start and end take their Y from the predicted field, so both stand on its surface.
        PathTerrainField field = SeedTerrainService.forLevel(level).field(0, 0, 255, 255);
        BlockPos start = new BlockPos(20, field.height(20, 20), 20), end = new BlockPos(200, field.height(200, 180), 180);
        // At 400 on both axes this goal lies past the 0..255 area requested above, so every
        // algorithm has to fail on it.
        BlockPos outside = new BlockPos(400, 70, 400);
        try {
            // Each algorithm gets its own config naming it and a fresh TerrainSamplingCache, so no
            // sampled state passes from one search to the next.
            for (PathfindingCostConfig.PathfindingAlgorithm algorithm : PathfindingCostConfig.PathfindingAlgorithm.values()) {
                PathfindingCostConfig costs = costs("{\"pathfindingAlgorithm\": \"" + algorithm + "\"}");
                var pathfinder = PathfinderFactory.create(algorithm);
                PathResult found = pathfinder.findRawPath(start, end, level, costs.aStarMaxSteps(), new TerrainSamplingCache(), field, costs);
                assertTrue(found.success() && found.hasRawPath(), algorithm + " found no path");
                assertConnected(found.rawPath(), start, end);
                PathResult none = pathfinder.findRawPath(start, outside, level, costs.aStarMaxSteps(), new TerrainSamplingCache(), field, costs);
                assertFalse(none.success() || none.hasRawPath(), algorithm + " reached a point off the terrain");
            }
        } finally {
            // Static state in SeedTerrainService is cleared even when an assertion fails, so later
            // tests start without it.
            SeedTerrainService.clearAll();
        }
    }

    /** Flat land at 64 on 0..63 × 0..63, with water 5 deep and a ridge 20 high where the predicates say. */
    private record TestField(java.util.function.BiPredicate<Integer, Integer> water,
                             java.util.function.BiPredicate<Integer, Integer> ridge) implements PathTerrainField {
        public boolean contains(int x, int z) { return x >= 0 && z >= 0 && x < 64 && z < 64; }

        /**
         * Water wins where both predicates hold. Water columns sit at 63, the same as seaLevel,
         * and ridge columns sit 20 above the land at 64.
         */
        public int height(int x, int z) { return water.test(x, z) ? 63 : ridge.test(x, z) ? 84 : 64; }

        /**
         * 58 is five below the water surface at 63, matching the depth of 5 that sampleBundle
         * reports for water columns.
         */
        public int oceanFloor(int x, int z) { return water.test(x, z) ? 58 : height(x, z); }

        public boolean isColumnWater(int x, int z) { return water.test(x, z); }

        /**
         * Only the four axis points exactly `distance` away are probed, not every cell within that
         * range.
         */
        public boolean isNearWater(int x, int z, int distance) {
            return water.test(x - distance, z) || water.test(x + distance, z) || water.test(x, z - distance) || water.test(x, z + distance);
        }

        public Holder<Biome> biome(int x, int z) { return null; }

        public SampleBundle sampleBundle(int x, int z) {
            return new SampleBundle(height(x, z), oceanFloor(x, z), isColumnWater(x, z), false, isColumnWater(x, z) ? 5 : 0);
        }

        public int seaLevel() { return 63; }

        public int step() { return 1; }
    }

    private static List<BlockPos> aStar(TestField field, BlockPos start, BlockPos end, String costs) {
        List<BlockPos> path = PredictedAStarPathfinder.find(start, end, field, costs(costs), 100).path();
        assertConnected(path, start, end);
        return path;
    }

    @Test
    void aStarWeighsWaterSlopeAndDeviation() {
        BlockPos west = new BlockPos(2, 64, 32), east = new BlockPos(61, 64, 32);
        // A lake across the straight line (without the deviation cost, which would favour crossing it).
        TestField lake = new TestField((x, z) -> x >= 24 && x <= 40 && z >= 20 && z <= 44, (x, z) -> false);
        // The lake spans x 24..40 and z 20..44 across the straight line at z 32. With the default
        // water costs, every node goes round its north or south shore.
        assertTrue(aStar(lake, west, east, "{\"deviationWeight\": 0}").stream().noneMatch(p -> lake.isColumnWater(p.getX(), p.getZ())));
        // The elevation weight is zeroed as well, because a water column at 63 is one block below
        // the land at 64.
        assertTrue(aStar(lake, west, east, "{\"deviationWeight\": 0, \"waterDepthWeight\": 0, \"nearWaterCost\": 0, \"elevationWeight\": 0}")
                .stream().anyMatch(p -> lake.isColumnWater(p.getX(), p.getZ())));

        // A ridge with a pass in the south: climbing costs, so the road takes the pass.
        TestField ridge = new TestField((x, z) -> false, (x, z) -> x >= 30 && x <= 33 && z <= 54);
        // The ridge covers x 30..33 for z up to 54, which leaves a pass at z 55..63. With the
        // default elevation cost, every node stays at 64.
        assertTrue(aStar(ridge, west, east, "{\"deviationWeight\": 0}").stream().allMatch(p -> p.getY() == 64));
        assertTrue(aStar(ridge, west, east, "{\"deviationWeight\": 0, \"elevationWeight\": 0, \"stabilityWeight\": 0}")
                .stream().anyMatch(p -> p.getY() == 84));

        // Open land: a heavy deviation weight keeps the road on the straight line.
        TestField open = new TestField((x, z) -> false, (x, z) -> false);
        BlockPos from = new BlockPos(0, 64, 0), to = new BlockPos(60, 64, 20);
        // This is each node's distance from the line through (0,0) and (60,20): |20x − 60z| /
        // hypot(60,20) ≈ |20x − 60z| / 63.25. For example, the node (30,12) gives 120 / 63.25 ≈
        // 1.9, which would break the 1.5 limit.
        double straight = aStar(open, from, to, "{\"deviationWeight\": 40}").stream()
                .mapToDouble(p -> Math.abs(20.0 * p.getX() - 60.0 * p.getZ()) / Math.hypot(60, 20)).max().orElseThrow();
        assertTrue(straight <= 1.5, "strays " + straight);
    }
}
