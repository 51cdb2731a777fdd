/*
 * Tests SeedTerrainService, which predicts each column's floor, surface height, wetness and biome
 * from a level's seed, against the world generator itself. Each test calls configure to pick the
 * sampling backend, builds a fresh MinecraftServer under the temporary folder, and gets the
 * service through forLevel. clearAll resets the service's shared state after every test, and it
 * runs mid-test to stand for a restart. Predictions are checked in several ways: against
 * CpuAccurateHeightBackend samples, OpenCL against CPU, the field view against column data, stored
 * tiles across a restart and a seed change, and the extension points for foreign density nodes and
 * custom generator types.
 */
package net.syralia.roadweaver.terrain.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Interval;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.syralia.roadweaver.api.SeedTerrainExtensions;
import net.syralia.roadweaver.config.ConfigService;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.terrain.accurate.CpuAccurateHeightBackend;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeedTerrainServiceTest {
    @TempDir
    Path dir;

    /**
     * Points the OpenCL cache at the temporary folder through a system property and writes a
     * one-key JSON config naming the backend ("CPU" or "OPENCL"). Each test loads it before
     * calling forLevel.
     */
    private void configure(String backend) throws IOException {
        System.setProperty("roadweaver.opencl.cacheDirectory", dir.resolve("cl").toString());
        Path config = dir.resolve("roadweaver.json");
        Files.writeString(config, "{\"experimental\": {\"seedSamplingBackend\": \"" + backend + "\"}}");
        ConfigService.load(config);
    }

    /**
     * Each folder name gives a separate world directory, so one test can hold two servers. Reusing
     * a folder, as the restart test does, reopens the tiles already stored there.
     */
    private ServerLevel overworld(String folder, long seed) {
        return new MinecraftServer(dir.resolve(folder), seed, (ready, total) -> { }).overworld();
    }

    /** A level of the given generator, on a server of its own. */
    private ServerLevel level(NoiseBasedChunkGenerator generator, long seed) {
        // This server's own overworld is not used; the server supplies only the folder and seed to
        // a ServerLevel built from the given generator, with structure state seeded from that
        // generator's settings.
        MinecraftServer server = new MinecraftServer(dir.resolve("custom"), seed, (ready, total) -> { });
        return new ServerLevel(server, Level.OVERWORLD, generator, new ChunkGeneratorStructureState(
                RandomState.create(generator.generatorSettings().value(), seed), seed));
    }

    private static void await(java.util.concurrent.CompletableFuture<Void> future) throws Exception {
        // The five-minute cap keeps a stalled prediction or device build from hanging the run; get
        // rethrows a failure inside the future as an ExecutionException.
        future.get(5, TimeUnit.MINUTES);
    }

    /** Every 8th column of the 256-block tile at (x, z) is predicted as the generator builds it. */
    private static void assertMatchesGeneratedTerrain(ServerLevel level, SeedTerrainService service, int x, int z) {
        List<BlockPos> columns = new ArrayList<>();
        // 1024 columns on an 8-block grid: i % 32 steps x by 8 and i / 32 steps z, so i = 33 is (x
        // + 8, z + 8) and i = 1023 is (x + 248, z + 248).
        for (int i = 0; i < 32 * 32; i++) columns.add(new BlockPos(x + i % 32 * 8, 0, z + i / 32 * 8));
        // Results are keyed by AccurateHeightSample.key(x, z), not by BlockPos, so the lookup
        // below rebuilds that key.
        Map<Long, AccurateHeightSample> generated = new CpuAccurateHeightBackend(level).samplePositions(columns, null);
        for (BlockPos at : columns) {
            AccurateHeightSample sample = generated.get(AccurateHeightSample.key(at.getX(), at.getZ()));
            SeedTerrainService.Column column = service.column(at.getX(), at.getZ());
            // Both heights must match exactly at every sampled column: ground against
            // OCEAN_FLOOR_WG and surface against MOTION_BLOCKING_NO_LEAVES.
            assertEquals(sample.oceanFloorWg(), column.ground(), "floor at " + at);
            assertEquals(sample.motionBlockingNoLeaves(), column.surface(), "surface at " + at);
        }
    }

    @AfterEach
    void clear() {
        // Without this reset a later test could see services made under an earlier test's backend
        // config.
        SeedTerrainService.clearAll();
    }

    @Test
    void predictedTilesMatchTheGeneratedTerrain() throws Exception {
        configure("CPU");
        ServerLevel level = overworld("world", 42L);
        SeedTerrainService service = SeedTerrainService.forLevel(level);
        AtomicLong columns = new AtomicLong();
        // The box is inclusive on both axes, 0..255, and progress is reported in columns, so the
        // reported counts must add up to 256 * 256 = 65,536.
        await(service.prepare(0, 0, 255, 255, columns::addAndGet));
        assertEquals(65_536L, columns.get());
        // "bounded" is the path the vanilla noise prediction reports here. A level answered by a
        // registered ColumnProvider reports "generator" instead.
        assertEquals("bounded", service.diagnostics().path());
        assertMatchesGeneratedTerrain(level, service, 0, 0);
        // This level reuses the overworld's generator and state and differs only in its nether
        // dimension key, so the rejection comes from that key.
        assertThrows(IllegalArgumentException.class, () -> SeedTerrainService.forLevel(new ServerLevel(
                level.getServer(), net.minecraft.resources.ResourceKey.create(Identifier.withDefaultNamespace("dimension"),
                Identifier.withDefaultNamespace("the_nether")), level.getChunkSource().getGenerator(),
                level.getChunkSource().getGeneratorState())));
    }

    @Test
    void openClTilesEqualTheCpuTiles() throws Exception {
        configure("OPENCL");
        SeedTerrainService gpu = SeedTerrainService.forLevel(overworld("gpu", 42L));
        // The device program builds in the background while the CPU predicts the first tiles.
        int tx = -1;
        // Tiles are prepared one 256-block step east at a time, tx from 0 up to at most 40, until
        // deviceName is set. tx is left on the tile whose preparation first reported a device, and
        // that tile is the one compared.
        while (gpu.deviceName().isEmpty() && tx < 40) {
            tx++;
            await(gpu.prepare(tx * 256, 0, tx * 256 + 255, 255, ignored -> { }));
        }
        assertFalse(gpu.deviceName().isEmpty(), "no tile came from the device");
        // The CPU service gets its own folder but the same seed, and is created after switching
        // the config back.
        configure("CPU");
        SeedTerrainService cpu = SeedTerrainService.forLevel(overworld("cpu", 42L));
        for (int x = tx * 256; x < tx * 256 + 256; x++) {
            for (int z = 0; z < 256; z++) {
                // Every block of the tile is compared, 65,536 columns, including wetness and the
                // biome key.
                SeedTerrainService.Column a = gpu.column(x, z), b = cpu.column(x, z);
                assertEquals(List.of(b.ground(), b.surface(), b.wet(), b.biome().unwrapKey()),
                        List.of(a.ground(), a.surface(), a.wet(), a.biome().unwrapKey()), x + "," + z);
            }
        }
    }

    @Test
    void theFieldGivesWaterDepthOnlyToWetColumnsAndFindsWaterNearby() throws Exception {
        configure("CPU");
        SeedTerrainService service = SeedTerrainService.forLevel(overworld("world", 42L));
        // sampleBundle's water depth must be surface minus ground for wet columns and 0 for dry
        // ones. This is checked over a 16 x 16 patch at x 48..63, z 80..95.
        PathTerrainField field = service.field(0, 0, 255, 255);
        int wet = 0;
        for (int i = 0; i < 256; i++) {
            int x = 48 + i % 16, z = 80 + i / 16;
            SeedTerrainService.Column column = service.column(x, z);
            assertEquals(column.wet() ? column.surface() - column.ground() : 0, field.sampleBundle(x, z).waterDepth());
        }
        // On a 4-block grid, each water column must report a positive depth and be found by
        // isNearWater from the block west of it (x - 1) with argument 1.
        for (int x = 0; x < 256; x += 4) {
            for (int z = 0; z < 256; z += 4) {
                if (!field.isColumnWater(x, z)) continue;
                wet++;
                assertTrue(field.waterDepth(x, z) > 0);
                assertTrue(field.isNearWater(x - 1, z, 1));
            }
        }
        // The seed-42 tile must contain water, or the checks in the loop above would never run.
        assertTrue(wet > 0, "no water in the tile");
    }

    @Test
    void tilesPersistAcrossARestartAndStayApartPerSeed() throws Exception {
        configure("CPU");
        ServerLevel level = overworld("world", 42L);
        SeedTerrainService service = SeedTerrainService.forLevel(level);
        await(service.prepare(0, 0, 255, 255, ignored -> { }));
        assertFalse(service.hasMissingTerrain(0, 0, 255, 255));
        // After preparing only 0..255, the 0..511 box still lacks its second tile until
        // prepareMissing fills it.
        assertTrue(service.hasMissingTerrain(0, 0, 511, 255));
        await(service.prepareMissing(0, 0, 511, 255));
        assertFalse(service.hasMissingTerrain(0, 0, 511, 255));
        // x = 300 lies in the second tile (256..511), which only prepareMissing produced.
        int height = service.column(300, 17).surface();
        String namespace = service.fingerprint().namespace();
        // The vanilla generator must give the level a persistent fingerprint; the restart below
        // depends on finding the stored tiles under its namespace.
        assertTrue(SeedTerrainService.hasPersistentFingerprint(level));

        // A restarted server reads the stored tiles; the cached view needs no prediction.
        SeedTerrainService.clearAll();
        // The same folder and seed after clearAll must give back the same namespace.
        // hasCachedTerrain and cachedField then read the stored tiles without predicting.
        SeedTerrainService restarted = SeedTerrainService.forLevel(overworld("world", 42L));
        assertEquals(namespace, restarted.fingerprint().namespace());
        assertTrue(restarted.hasCachedTerrain(0, 0, 511, 255));
        assertFalse(restarted.hasMissingTerrain(0, 0, 511, 255));
        // cachedField spans 0..767 but only 0..511 is stored, so contains is true at x 300 and
        // false at x 600, in the third tile.
        PathTerrainField cached = restarted.cachedField(0, 0, 767, 255);
        assertTrue(cached.contains(300, 17));
        assertFalse(cached.contains(600, 17));
        assertEquals(height, cached.height(300, 17));

        // Another seed in the same folder keeps its tiles apart.
        SeedTerrainService.clearAll();
        // Seed 7 in the same folder must get a different namespace and see none of seed 42's
        // tiles.
        SeedTerrainService other = SeedTerrainService.forLevel(overworld("world", 7L));
        assertNotEquals(namespace, other.fingerprint().namespace());
        assertFalse(other.hasCachedTerrain(0, 0, 511, 255));
    }

    /** A node of another mod: opaque to the prediction unless an adapter names its equivalent. */
    record ForeignDensity(DensityFunction input) implements DensityFunction {
        /**
         * Compiles straight to its input, so generating with it gives the same terrain as the
         * wrapped function; only its type is unknown to the prediction.
         */
        public DensitySampler compileSampler(CompileContext context) { return context.compile(input); }

        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            DensityFunction rewritten = rule.rewrite(input);
            // Returns this when the rule leaves the input unchanged, so the node's identity
            // survives a rewrite that alters nothing.
            return rewritten == input ? this : new ForeignDensity(rewritten);
        }

        public Interval range() { return input.range(); }

        public int domainAxes() { return input.domainAxes(); }
    }

    @Test
    void theAquiferGraphsBoundWhereTheSurfaceSearchStarts() {
        NoiseGeneratorSettings vanilla = NoiseGeneratorSettings.overworld();
        RandomState random = RandomState.create(vanilla, 42L);
        DensityFunction density = SeedDensitySupport.normalize(vanilla.noiseRouter().finalDensity(), random);
        Aquifer.Config a = vanilla.aquifers().orElseThrow();
        // The final density's cells are 8 tall; an aquifer grid 16 tall aligns the band to 16, and an
        // opaque aquifer node that varies in y starts it at the bottom.
        Aquifer.Config tall = new Aquifer.Config(a.surfaceLevel(), new InterpolatedFunction(a.barrierNoise(), 4, 16),
                a.exclusion(), a.fluidLevelFloodednessNoise(), a.fluidLevelSpreadNoise(), a.lavaNoise());
        Aquifer.Config opaque = new Aquifer.Config(a.surfaceLevel(), new ForeignDensity(a.barrierNoise()),
                a.exclusion(), a.fluidLevelFloodednessNoise(), a.fluidLevelSpreadNoise(), a.lavaNoise());
        // Worked through for samplingStart(72, -64). Vanilla keeps 72, already a multiple of the
        // 8-block cells. The 16-tall barrier floors 72 to 64. The opaque barrier varies in y, so
        // the start drops to the bottom, -64.
        assertEquals(List.of(72, 64, -64), List.of(a, tall, opaque).stream()
                .map(aquifers -> SeedSurfaceSampler.create(random, density, aquifers, false, 63).samplingStart(72, -64)).toList());
    }

    @Test
    void registeredDensityAdapterMakesAForeignNodePredictable() throws Exception {
        configure("CPU");
        NoiseGeneratorSettings vanilla = NoiseGeneratorSettings.overworld();
        NoiseRouter router = vanilla.noiseRouter();
        // Only finalDensity is wrapped and the rest is vanilla, so once the adapter maps it back
        // the prediction must match the generator exactly.
        NoiseGeneratorSettings settings = new NoiseGeneratorSettings(vanilla.noiseSettings(), vanilla.defaultBlock(),
                vanilla.defaultFluid(), new NoiseRouter(new ForeignDensity(router.finalDensity()), router.chunkSurfaceLevel(),
                router.continents(), router.temperature()), vanilla.aquifers(), vanilla.seaLevel());
        ServerLevel level = level(new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.overworld(), Holder.direct(settings)), 42L);
        // While the node is unknown, the level has no persistent fingerprint; after registration,
        // the same level has one.
        assertFalse(SeedTerrainService.hasPersistentFingerprint(level));

        SeedTerrainService.clearAll();
        SeedTerrainExtensions.DensityAdapter adapter = new SeedTerrainExtensions.DensityAdapter() {
            public DensityFunction equivalent(DensityFunction density) { return ((ForeignDensity) density).input(); }

            public String version() { return "1"; }

            public Optional<String> configurationFingerprint(ServerLevel ignored) { return Optional.of("plain"); }
        };
        // Adapters are keyed by the node's codec; a second registration for the same codec throws
        // IllegalArgumentException.
        SeedTerrainExtensions.registerDensity(new ForeignDensity(router.finalDensity()).codec(), adapter);
        assertThrows(IllegalArgumentException.class,
                () -> SeedTerrainExtensions.registerDensity(new ForeignDensity(router.finalDensity()).codec(), adapter));
        assertTrue(SeedTerrainService.hasPersistentFingerprint(level));
        SeedTerrainService service = SeedTerrainService.forLevel(level);
        await(service.prepare(0, 0, 255, 255, ignored -> { }));
        assertEquals("bounded", service.diagnostics().path());
        assertMatchesGeneratedTerrain(level, service, 0, 0);
    }

    @Test
    void registeredColumnProviderAnswersForItsGeneratorType() throws Exception {
        configure("CPU");
        Identifier type = Identifier.fromNamespaceAndPath("roadweaver_test", "columns");
        // The anonymous subclass reports the custom type name, and the provider registered under
        // that name then answers, as the "generator" path below shows.
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(MultiNoiseBiomeSource.overworld(),
                Holder.direct(NoiseGeneratorSettings.overworld())) {
            @Override
            public Optional<Identifier> getTypeNameForDataFixer() { return Optional.of(type); }
        };
        SeedTerrainExtensions.ColumnProvider provider = new SeedTerrainExtensions.ColumnProvider() {
            // Fills width * rows columns row by row, with i % width as the x offset. Ground steps
            // 40..47 with x & 7, the surface stays 62, and a column is wet where x & 7 is below 3.
            // For x = -20, x & 7 is 4, giving ground 44 and a dry column.
            public void sample(ServerLevel level, int blockX, int blockZ, int width, int rows, SeedTerrainExtensions.Column[] out) {
                for (int i = 0; i < width * rows; i++) {
                    int x = blockX + i % width;
                    out[i] = new SeedTerrainExtensions.Column(40 + (x & 7), 62, (x & 7) < 3);
                }
            }

            public String version() { return "1"; }

            public Optional<String> configurationFingerprint(ServerLevel level) { return Optional.of("steps"); }
        };
        SeedTerrainExtensions.registerGenerator(type, provider);
        // Registering the same type name twice throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SeedTerrainExtensions.registerGenerator(type, provider));
        SeedTerrainService service = SeedTerrainService.forLevel(level(generator, 5L));
        assertEquals("generator", service.diagnostics().path());
        // x runs -20..19 in steps of 3, so negative x also goes through the & 7 pattern; every
        // column must be exactly what the provider wrote.
        for (int x = -20; x < 20; x += 3) {
            SeedTerrainService.Column column = service.column(x, 9);
            assertEquals(List.of(40 + (x & 7), 62, (x & 7) < 3), List.of(column.ground(), column.surface(), column.wet()));
        }
    }
}
