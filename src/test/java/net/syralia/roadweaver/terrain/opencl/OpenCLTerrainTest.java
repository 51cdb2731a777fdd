/*
 * Compares OpenCL terrain sampling with the CPU on a seed-42 overworld: accurate column heights,
 * coarse height batches and compiled density functions must give the same numbers, and backend
 * choice must follow the config. overworld() points the OpenCL binary cache at the test's temp
 * directory, writes a performance config and builds the level. settings() and random() supply the
 * noise settings and random state that the density compiler and the CPU reference samplers need.
 * The assertions expect an OpenCL device to be present.
 */
package net.syralia.roadweaver.terrain.opencl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.generator.EndIslandFunction;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.terrain.AccurateHeightBackends;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightBackend;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.terrain.accurate.AccurateSamplingProgress;
import net.syralia.roadweaver.terrain.accurate.CpuAccurateHeightBackend;
import net.syralia.roadweaver.terrain.api.CoarseHeightBatchRequest;
import net.syralia.roadweaver.terrain.api.CoarseHeightBatchSampler;
import net.syralia.roadweaver.terrain.coarse.CpuCoarseHeightBatchSampler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs on this machine's OpenCL device (PoCL in CI). */
class OpenCLTerrainTest {
    @TempDir
    Path dir;

    private ServerLevel overworld(String performance) throws IOException {
        // Each test gets a fresh temp directory, so the binary cache starts empty. The density
        // test relies on this when it first asserts that no program is cached.
        System.setProperty("roadweaver.opencl.cacheDirectory", dir.resolve("cl").toString());
        Path config = dir.resolve("roadweaver.json");
        Files.writeString(config, "{\"performance\": " + performance + "}");
        ConfigService.load(config);
        return new MinecraftServer(dir, 42L, (ready, total) -> { }).overworld();
    }

    private static NoiseGeneratorSettings settings(ServerLevel level) {
        // The cast assumes the overworld uses a NoiseBasedChunkGenerator; any other generator
        // throws ClassCastException here.
        return ((NoiseBasedChunkGenerator) level.getChunkSource().getGenerator()).generatorSettings().value();
    }

    private static RandomState random(ServerLevel level) {
        return level.getChunkSource().getGeneratorState().randomState();
    }

    @Test
    void accurateHeightsThroughOpenClEqualTheCpuAndTheGeneratedChunks() throws IOException {
        ServerLevel level = overworld("{}");
        CpuAccurateHeightBackend cpu = new CpuAccurateHeightBackend(level);
        try (AccurateHeightBackend gpu = AccurateHeightBackends.create(level, cpu)) {
            assertInstanceOf(OpenCLAccurateHeightBackend.class, gpu);
            // Two whole chunks, one at negative coordinates, and a sparse grid crossing chunk borders.
            List<BlockPos> columns = new ArrayList<>();
            // The first column is chunk (0,0): x 0..15, z 0..15. The second is chunk (-3,2): x
            // -48..-33, z 32..47, since -48 >> 4 = -3 and 32 >> 4 = 2.
            for (int i = 0; i < 256; i++) {
                columns.add(new BlockPos(i & 15, 0, i >> 4));
                columns.add(new BlockPos(-48 + (i & 15), 0, 32 + (i >> 4)));
            }
            // Nine x values from -37 to 3 and seven z values from -5 to 25, five apart, cross the
            // chunk borders at x -32, -16 and 0 and at z 0 and 16.
            for (int i = 0; i < 63; i++) columns.add(new BlockPos(-37 + i % 9 * 5, 0, -5 + i / 9 * 5));
            Map<Long, AccurateHeightSample> expected = cpu.samplePositions(columns, null);
            // Both maps are keyed by AccurateHeightSample.key, so map equality compares every
            // column's sample.
            assertEquals(expected, gpu.samplePositions(columns, null));
            // The CPU reference agrees with the blocks the generator places.
            for (int i = 0; i < 256; i += 17) {
                int y = expected.get(AccurateHeightSample.key(i & 15, i >> 4)).worldSurfaceWg() - 1;
                assertFalse(level.getBlockState(new BlockPos(i & 15, y, i >> 4)).isAir());
                assertTrue(level.getBlockState(new BlockPos(i & 15, y + 1, i >> 4)).isAir());
            }

            // Positions: one sample per column, Y and nulls ignored, progress told per batch.
            List<BlockPos> positions = new ArrayList<>();
            // 70 distinct columns with x from -200 step 7. The extra position repeats the first
            // column at another Y, and the null is skipped, so 70 samples come back.
            for (int i = 0; i < 70; i++) positions.add(new BlockPos(i * 7 - 200, i, 31 - i * 3));
            positions.add(new BlockPos(-200, 5, 31));
            positions.add(null);
            List<AccurateSamplingProgress.Batch> batches = new ArrayList<>();
            Map<Long, AccurateHeightSample> samples = gpu.samplePositions(positions, batches::add);
            assertEquals(cpu.samplePositions(positions, null), samples);
            assertEquals(70, samples.size());
            // 70 columns arrive as one batch of 64 and one of 6, and completedColumns counts
            // cumulatively up to 70.
            assertEquals(List.of(64, 6), batches.stream().map(AccurateSamplingProgress.Batch::batchColumns).toList());
            assertEquals(70, batches.getLast().completedColumns());
        }
    }

    @Test
    void backendFollowsTheConfigAndTheCpuTakesOverWithoutADevice() throws IOException {
        ServerLevel level = overworld("{\"openclAccurateSamplingEnabled\": false}");
        CpuAccurateHeightBackend cpu = new CpuAccurateHeightBackend(level);
        // With OpenCL sampling disabled, create hands back the same CPU object it was given.
        assertSame(cpu, AccurateHeightBackends.create(level, cpu));
        // A GPU preference takes the device only where the machine has a GPU.
        overworld("{\"openclDevicePreference\": \"GPU\"}");
        try (AccurateHeightBackend preferred = AccurateHeightBackends.create(level, cpu)) {
            if (OpenCLBridge.find(OpenCLDevicePreference.GPU) == null) assertSame(cpu, preferred);
            else assertInstanceOf(OpenCLAccurateHeightBackend.class, preferred);
        }
    }

    @Test
    void coarseHeightsThroughOpenClAreCheckedAgainstTheCpu() throws IOException {
        ServerLevel level = overworld("{}");
        CpuCoarseHeightBatchSampler cpu = CpuCoarseHeightBatchSampler.create(level);
        CoarseHeightBatchRequest request = new CoarseHeightBatchRequest(-130, 57, 11, 9, 16);
        CoarseHeightBatchSampler gpu = OpenCLCoarseHeightBatchSampler.tryCreate(level, OpenCLDevicePreference.AUTO, cpu);
        assertNotNull(gpu);
        int[] expected = cpu.sampleHeights(request);
        assertArrayEquals(expected, gpu.sampleHeights(request));
        // More than one distinct height shows the request covers varied terrain, so the equality
        // above is not trivial.
        assertTrue(Arrays.stream(expected).distinct().count() > 1);

        // A CPU answer that disagrees disables the program for good: every later call is the CPU's.
        OpenCLCoarseHeightBatchSampler.clearProgramCache(random(level));
        int[] lied = expected.clone();
        // One height off by one at index 3 is enough for the answers to disagree.
        lied[3]++;
        CoarseHeightBatchSampler liar = new CoarseHeightBatchSampler() {
            public int[] sampleHeights(CoarseHeightBatchRequest r) { return lied; }
            public void close() { }
        };
        CoarseHeightBatchSampler checked = OpenCLCoarseHeightBatchSampler.tryCreate(level, OpenCLDevicePreference.AUTO, liar);
        assertArrayEquals(lied, checked.sampleHeights(request));
        // assertSame shows the second call returns the fallback's own array object, not a copy
        // from the device.
        assertSame(lied, checked.sampleHeights(request));
        OpenCLCoarseHeightBatchSampler.clearProgramCache(random(level));
    }

    @Test
    void densityProgramRunsAndIsReusedFromTheBinaryCache() throws IOException {
        ServerLevel level = overworld("{}");
        DensityFunction density = settings(level).noiseRouter().finalDensity();
        // The compiled source text is also the key that hasCachedProgram looks up.
        String source = new DensityGraphCompiler(random(level)).compile(density);
        OpenCLRuntime runtime = OpenCLRuntime.tryCreate(OpenCLDevicePreference.AUTO);
        assertFalse(runtime.hasCachedProgram(source));
        // Four x, y, z triples. values[i] pairs with xyz[3i], xyz[3i+1] and xyz[3i+2].
        int[] xyz = {0, 60, 0, 13, -20, -77, -300, 100, 41, 5, 70, 5};
        DensitySampler reference = random(level).getSampler(density);
        SamplerContext context = SamplerContext.builder().build();
        try (OpenCLDensitySampler sampler = new OpenCLDensitySampler(source)) {
            float[] values = sampler.sample(runtime, xyz, OpenCLSubmissionPriority.ACCURATE);
            for (int i = 0; i < values.length; i++) {
                assertEquals(reference.sampleValue(context, xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]), values[i], 1.0e-4F);
            }
        }
        // Once sampling has run, the program is found in the binary cache.
        assertTrue(runtime.hasCachedProgram(source));
        // The End islands: the central island tops out at the origin; 800 blocks out there is none.
        try (OpenCLDensitySampler islands = new OpenCLDensitySampler(new DensityGraphCompiler(random(level)).compile(new EndIslandFunction()))) {
            assertArrayEquals(new float[] {0.5625F, -0.84375F},
                    islands.sample(runtime, new int[] {0, 60, 0, 800, 60, 0}, OpenCLSubmissionPriority.ACCURATE));
        }
        // Opening from the cache with the same source must give a session rather than null.
        try (OpenCLBridge.Session cached = OpenCLBridge.openCached(new OpenCLBridge.OpenRequest(
                OpenCLDevicePreference.AUTO, false, true, source, List.of("sample")))) {
            assertNotNull(cached);
        }
    }
}
