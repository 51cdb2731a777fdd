/*
 * Predicts, one square tile of columns at a time, the ground height, fluid surface, water flag and
 * biome index that world generation would give from the seed, without generating any chunks. The
 * constructor picks one of four samplers once. These are the generator's own column sampler (when
 * a column provider is given or no lava level is known), an exact surface-density lattice for
 * simple water-only settings, a bounded height sampler with a lazily built GPU twin, or a batched
 * full-volume sampler. predict fills the height arrays with that sampler, then withBiomes resolves
 * biomes and packs the tile. GPU objects are created at most once under the instance lock and
 * released by close.
 */
package net.syralia.roadweaver.terrain.prediction;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.syralia.roadweaver.api.SeedTerrainExtensions;

final class SeedTerrainPredictor implements AutoCloseable {
    final int sea;
    final boolean hasFluid;
    /**
     * Possible biomes sorted by identifier; each tile column stores an index into this list, not
     * the holder.
     */
    final List<Holder<Biome>> palette;
    /**
     * Reverse lookup of palette; a biome not in the palette maps to -1 through the default return
     * value.
     */
    private final Object2IntOpenHashMap<Holder<Biome>> biomeIds = new Object2IntOpenHashMap<>();
    private final RandomState random;
    private final BiomeSource biomeSource;
    private final SurfaceDensity density;
    private final BatchedSeedHeightSampler batchedHeights;
    private final NativeSeedColumns nativeColumns;
    private final BoundedSeedHeightSampler cpuHeights;
    /**
     * Read on every predict call, so switching the backend in config takes effect from the next
     * tile on.
     */
    private final BooleanSupplier useGpu;
    private final SeedGpuWait gpuWait;
    /**
     * minY is inclusive and maxY exclusive on both construction paths.
     */
    private final int minY;
    private final int maxY;
    /**
     * One-shot factories: cleared after their first use or on close, so a failed GPU setup is
     * never retried.
     */
    private Supplier<BoundedSeedHeightSampler> createGpuHeights;
    private Supplier<SurfaceDensity.Gpu> createGpuDensity;
    /**
     * Volatile so deviceName and skippedLayers can read the GPU objects without taking the lock.
     */
    private volatile BoundedSeedHeightSampler gpuHeights;
    private volatile SurfaceDensity.Gpu gpuDensity;

    /**
     * Never requests the GPU backend.
     */
    SeedTerrainPredictor(NoiseBasedChunkGenerator generator, RandomState random, LevelHeightAccessor worldHeight) {
        this(generator, random, worldHeight, () -> false);
    }

    SeedTerrainPredictor(NoiseBasedChunkGenerator generator, RandomState random, LevelHeightAccessor worldHeight,
                         BooleanSupplier useGpu) {
        this(generator, random, worldHeight, useGpu, null);
    }

    SeedTerrainPredictor(ChunkGenerator generator, RandomState random, LevelHeightAccessor worldHeight,
                         BooleanSupplier useGpu, SeedTerrainExtensions.ColumnProvider provider) {
        this.random = random;
        this.useGpu = useGpu;
        // Wait tracking exists only when the height accessor is a real server level; every use
        // below checks it for null.
        this.gpuWait = worldHeight instanceof ServerLevel ? new SeedGpuWait() : null;
        this.biomeSource = generator.getBiomeSource();
        sea = generator.getSeaLevel();
        // A column provider always takes precedence, even when the generator is noise-based.
        NoiseBasedChunkGenerator noise = provider == null && generator instanceof NoiseBasedChunkGenerator candidate
                ? candidate : null;
        Aquifer.FluidPicker picker = noise == null ? null : fluidPicker(noise);
        // An empty lava level sends construction down the native-column branch below.
        OptionalInt lavaLevel = noise == null ? OptionalInt.empty() : lavaLevel(noise, picker);
        if (lavaLevel.isPresent()) {
            NoiseGeneratorSettings settings = noise.generatorSettings().value();
            NoiseSettings bounds = settings.noiseSettings().clampToHeightAccessor(worldHeight);
            int bottom = worldHeight.getMinY();
            minY = bounds.minY();
            maxY = minY + bounds.height();
            hasFluid = !settings.defaultFluid().getFluidState().isEmpty();
            DensityFunction graph = SeedDensitySupport.normalize(settings.noiseRouter().finalDensity(), random);
            // The lattice path needs plain water as the default fluid, no aquifers, a sea level
            // above both the bottom and the lava level, and a default block that counts as ocean
            // floor while the fluid does not; then surface and wetness can be derived from the
            // floor alone.
            boolean compactFluid = settings.aquifers().isEmpty()
                    && sea > Math.max(minY, lavaLevel.getAsInt()) && sea <= maxY
                    && settings.defaultFluid().getFluidState().is(FluidTags.WATER)
                    && settings.defaultBlock().getFluidState().isEmpty()
                    && BatchedSeedHeightSampler.OCEAN_FLOOR.test(settings.defaultBlock())
                    && !BatchedSeedHeightSampler.OCEAN_FLOOR.test(settings.defaultFluid())
                    && !SharedConstants.DEBUG_DISABLE_FLUID_GENERATION;
            density = compactFluid ? SurfaceDensity.compileExact(graph, random) : null;
            // The bounded sampler is tried only when there is no lattice; the batched sampler is
            // built only if neither of them exists.
            cpuHeights = density == null ? BoundedSeedHeightSampler.create(
                    random, settings, bounds, bottom, false, graph, picker, lavaLevel.getAsInt()) : null;
            // The GPU twin uses the same inputs with the flag set to true, and is deferred until
            // the first GPU request.
            createGpuHeights = cpuHeights == null ? null : () -> BoundedSeedHeightSampler.create(
                    random, settings, bounds, bottom, true, graph, picker, lavaLevel.getAsInt());
            createGpuDensity = density == null ? null : () -> density.openGpu(random);
            batchedHeights = density == null && cpuHeights == null
                    ? new BatchedSeedHeightSampler(random, settings, bounds, bottom, picker) : null;
            nativeColumns = null;
        } else {
            minY = worldHeight.getMinY();
            // The +1 makes maxY exclusive, matching minY + height on the noise path.
            maxY = worldHeight.getMaxY() + 1;
            hasFluid = false;
            density = null;
            cpuHeights = null;
            batchedHeights = null;
            nativeColumns = new NativeSeedColumns(generator, random, worldHeight, provider);
        }
        // Sorting by identifier makes palette indices independent of the biome source's iteration
        // order; holders without a key sort last.
        palette = biomeSource.possibleBiomes().stream().sorted(Comparator.comparing(holder -> holder.unwrapKey()
                .map(ResourceKey::identifier).orElse(null), Comparator.nullsLast(Comparator.naturalOrder()))).toList();
        biomeIds.defaultReturnValue(-1);
        for (int i = 0; i < palette.size(); i++) {
            biomeIds.put(palette.get(i), i);
        }
    }

    static Aquifer.FluidPicker fluidPicker(NoiseBasedChunkGenerator noise) {
        // Uses the picker exposed through the accessor when there is one, otherwise rebuilds one
        // from the settings.
        return noise instanceof SeedFluidPickerAccess access ? access.roadweaver$fluidPicker()
                : BatchedSeedHeightSampler.fluidPicker(noise.generatorSettings().value());
    }

    static boolean isVanillaPicker(NoiseBasedChunkGenerator noise, Aquifer.FluidPicker picker) {
        // Without the accessor, the picker was rebuilt from the settings, so it counts as vanilla.
        if (!(noise instanceof SeedFluidPickerAccess access)) return true;
        Class<?> type = picker.getClass();
        // The picker must be nested in NoiseBasedChunkGenerator and be the same class the accessor
        // builds for these settings; a picker of any other class fails this test.
        return type.getNestHost() == NoiseBasedChunkGenerator.class
                && type == access.roadweaver$vanillaPicker(noise.generatorSettings().value()).getClass();
    }

    static OptionalInt lavaLevel(NoiseBasedChunkGenerator noise, Aquifer.FluidPicker picker) {
        // Vanilla pickers get the fixed lava level; otherwise the accessor may report one, and an
        // empty result means no known level.
        if (isVanillaPicker(noise, picker)) return OptionalInt.of(BatchedSeedHeightSampler.LAVA_LEVEL);
        return noise instanceof SeedFluidPickerAccess access
                ? access.roadweaver$lavaLevel(picker) : OptionalInt.empty();
    }

    PredictedTile predict(int tileX, int tileZ) {
        return predict(tileX, tileZ, rows -> {});
    }

    PredictedTile predict(int tileX, int tileZ, IntConsumer completedRows) {
        long started = System.nanoTime();
        // Converts the tile index to the block origin; for example, tile (-1, 0) starts at block x
        // = -SIZE, z = 0.
        int x = tileX * PredictedTile.SIZE;
        int z = tileZ * PredictedTile.SIZE;
        // A fresh pool and caching context are built for each call and shared by the height
        // sampler and the climate sampler.
        DensityBufferPool pool = new DensityBufferPool(16);
        SamplerContext context = SamplerContext.builder().useBufferArena(pool).enableCaches().build();
        int[] heights = new int[PredictedTile.COLUMNS];
        int[] surfaces = null;
        boolean[] water = null;
        if (nativeColumns != null) {
            surfaces = new int[PredictedTile.COLUMNS];
            water = new boolean[PredictedTile.COLUMNS];
            nativeColumns.fill(x, z, heights, surfaces, water, completedRows);
        } else if (density != null) {
            // Null means the CPU lattice: either the GPU is off or the lazy GPU density could not
            // be created.
            SurfaceDensity.Gpu gpu = useGpu.getAsBoolean() ? gpuDensityOrNull() : null;
            new SurfaceLattice(density, context, pool, minY, maxY, sea, x, z, gpu, gpuWait)
                    .fill(heights, completedRows);
        } else if (cpuHeights != null) {
            // Falls back to the CPU sampler when the GPU twin was not produced.
            var sampler = useGpu.getAsBoolean() ? gpuHeightsOrCpu() : cpuHeights;
            surfaces = new int[PredictedTile.COLUMNS];
            water = new boolean[PredictedTile.COLUMNS];
            sampler.fill(x, z, heights, surfaces, water, completedRows, gpuWait);
        } else {
            surfaces = new int[PredictedTile.COLUMNS];
            water = new boolean[PredictedTile.COLUMNS];
            batchedHeights.fill(x, z, heights, surfaces, water, completedRows);
        }
        BiomeResolver resolver = biomeSource.createResolver(random.createClimateSampler(context));
        PredictedTile tile = withBiomes(x, z, heights, surfaces, water, resolver);
        if (gpuWait != null) {
            // Reports the elapsed nanoseconds and whether no named GPU device served this tile.
            gpuWait.completed(System.nanoTime() - started, deviceName().isEmpty());
        }
        return tile;
    }

    String deviceName() {
        // Returns empty when the GPU is off or not yet created; the lattice GPU device is checked
        // before the bounded one.
        if (!useGpu.getAsBoolean()) return "";
        var surface = gpuDensity;
        if (surface != null) return surface.noise().deviceName();
        var sampler = gpuHeights;
        return sampler == null ? "" : sampler.deviceName();
    }

    boolean usesBoundedSampling() {
        return cpuHeights != null;
    }

    String samplingPath() {
        if (nativeColumns != null) return "generator";
        if (density != null) return "lattice";
        return cpuHeights == null ? "full_volume" : "bounded";
    }

    long skippedLayers() {
        var gpu = gpuHeights;
        // Sums the layers skipped by both bounded samplers; the result is zero on the lattice and
        // generator paths.
        return (gpu == null ? 0L : gpu.skippedLayers()) + (cpuHeights == null ? 0L : cpuHeights.skippedLayers());
    }

    private synchronized BoundedSeedHeightSampler gpuHeightsOrCpu() {
        // The first call consumes the factory, so creation runs once even if it yields null; later
        // calls just return the CPU sampler.
        if (createGpuHeights != null) {
            gpuHeights = createGpuHeights.get();
            createGpuHeights = null;
        }
        return gpuHeights != null ? gpuHeights : cpuHeights;
    }

    private synchronized SurfaceDensity.Gpu gpuDensityOrNull() {
        if (createGpuDensity != null) {
            gpuDensity = createGpuDensity.get();
            createGpuDensity = null;
        }
        return gpuDensity;
    }

    @Override
    public synchronized void close() {
        createGpuHeights = null;
        createGpuDensity = null;
        if (gpuDensity != null) {
            gpuDensity.close();
            gpuDensity = null;
        }
        if (gpuHeights != null) {
            gpuHeights.close();
            gpuHeights = null;
        }
        if (cpuHeights != null) cpuHeights.close();
    }

    private PredictedTile withBiomes(int x, int z, int[] heights, int[] surfaces, boolean[] water, BiomeResolver biomes) {
        // Explicit tiles keep per-column surface and water; compact ones keep only floor and
        // biome.
        boolean explicit = requiresExplicit(heights, surfaces, water);
        PredictedTile tile = new PredictedTile(explicit);
        // One quart is four blocks, so biomes are resolved per 4x4 column cell.
        int quart = QuartPos.toBlock(1);
        // A 16-slot per-cell cache of resolved biomes keyed by quart Y modulo 16, refilled with
        // MIN_VALUE for each cell because qx and qz change.
        int[] quartHeights = new int[quart * quart];
        int[] quartBiomes = new int[quartHeights.length];
        for (int row = 0; row < PredictedTile.SIZE; row += quart) {
            checkInterrupted();
            int qz = QuartPos.fromBlock(z + row);
            for (int col = 0; col < PredictedTile.SIZE; col += quart) {
                int qx = QuartPos.fromBlock(x + col);
                Arrays.fill(quartHeights, Integer.MIN_VALUE);
                for (int dz = 0; dz < quart; dz++) {
                    int offset = (row + dz) * PredictedTile.SIZE + col;
                    for (int dx = 0; dx < quart; dx++) {
                        int floor = heights[offset + dx];
                        // Without sampler surfaces, the surface is the floor, raised to sea level
                        // when the settings have a fluid.
                        int surface = surfaces != null ? surfaces[offset + dx]
                                : hasFluid ? Math.max(sea, floor) : floor;
                        // Biomes are sampled one block below the surface, never below minY; for
                        // example, surface 64 gives block 63, quart Y 15 and slot 15.
                        int qy = QuartPos.fromBlock(Math.max(minY, surface - 1));
                        int slot = Math.floorMod(qy, quartHeights.length);
                        // A miss, or another quart Y that maps to the same slot, triggers a fresh
                        // resolve.
                        if (quartHeights[slot] != qy) {
                            quartBiomes[slot] = biomeIds.getInt(biomes.getNoiseBiome(qx, qy, qz));
                            quartHeights[slot] = qy;
                        }
                        if (!explicit) tile.set(x + col + dx, z + row + dz, floor, quartBiomes[slot]);
                        else tile.set(x + col + dx, z + row + dz, floor, surface, water[offset + dx], quartBiomes[slot]);
                    }
                }
            }
        }
        return tile;
    }

    private boolean requiresExplicit(int[] heights, int[] surfaces, boolean[] water) {
        // Lattice output has no surfaces and always packs compact.
        if (surfaces == null) return false;
        for (int i = 0; i < heights.length; i++) {
            int floor = heights[i];
            // Any column that differs from the derived defaults forces an explicit tile; for
            // example, with floor 50 and sea 63 the default is surface 63 and wet, so a column
            // reported dry at 50 forces explicit.
            if (surfaces[i] != (hasFluid ? Math.max(floor, sea) : floor)
                    || water[i] != (hasFluid && floor < sea)) return true;
        }
        return false;
    }

    static void checkInterrupted() {
        // Checked once per quart row, so interrupting a worker cancels between rows of biome
        // lookups.
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("Terrain prediction interrupted");
    }
}
