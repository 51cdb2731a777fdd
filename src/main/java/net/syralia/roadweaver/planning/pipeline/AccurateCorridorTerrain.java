/*
 * Builds a compact lookup table of accurately sampled terrain columns around a route corridor and
 * answers the walk-geometry queries of the terrain field interface from it. The corridor grid is
 * enumerated first as step-aligned positions around each path segment. The sampler then measures
 * those positions, and the constructor packs every sample into parallel arrays indexed through an
 * open-addressed hash table. Each query hashes the column key, probes to its array index, and
 * falls back to sea level, no biome or false for columns outside the corridor. Both building and
 * enumerating stop with a cancellation exception when the current thread is interrupted.
 */
package net.syralia.roadweaver.planning.pipeline;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.syralia.roadweaver.terrain.AccurateHeightSampler;
import net.syralia.roadweaver.terrain.TerrainSamplingCache;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;
import net.syralia.roadweaver.terrain.accurate.AccurateSamplingProgress;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

/** Corridor-scale walk geometry backed by accurate sparse sampling. */
final class AccurateCorridorTerrain implements PathTerrainField {
    /**
     * Bit flags stored per column in the flags array, so both water tests share one byte.
     */
    private static final byte FLAG_COLUMN_WATER = 1, FLAG_WATER_BIOME = 2;

    /**
     * The sampled column arrays below are parallel: entry i of keys, heights, oceanFloors, flags
     * and biomes all describe the same column, while slots maps hashed keys to i + 1.
     */
    private final int seaLevel, step;
    private final long[] keys;
    private final int[] slots;
    private final short[] heights, oceanFloors;
    private final byte[] flags;
    private final Holder<Biome>[] biomes;

    AccurateCorridorTerrain(ServerLevel level, TerrainSamplingCache cache,
                            List<BlockPos> path, int step) {
        // The corridor half-width is at least 64 blocks, or two grid steps when the step is
        // larger, so a step of 40 gives 80.
        this(
                level.getSeaLevel(),
                step,
                cache.getAccurateSampler(level).samplePositions(positions(path, step, Math.max(64, step * 2))),
                (x, z) -> cache.getBiome(level, x, z));
    }

    /** Samples the given corridor positions, reporting to the given progress. */
    static AccurateCorridorTerrain sample(ServerLevel level,
                                          TerrainSamplingCache cache,
                                          List<BlockPos> positions,
                                          int step,
                                          AccurateSamplingProgress progress) {
        AccurateHeightSampler sampler = cache.getAccurateSampler(level);
        Map<Long, AccurateHeightSample> samples =
                sampler.samplePositions(positions, progress);
        return new AccurateCorridorTerrain(
                level.getSeaLevel(),
                step,
                samples,
                (x, z) -> cache.getBiome(level, x, z));
    }

    /** Allocation-light deterministic lookup table for route validation. */
    AccurateCorridorTerrain(int seaLevel, int step,
                            Map<Long, AccurateHeightSample> raw,
                            BiomeLookup biomeLookup) {
        // The key layout is read back below as x in the high 32 bits and z in the low 32 bits.
        this.seaLevel = seaLevel;
        this.step = step;
        int count = raw.size();
        keys = new long[count];
        heights = new short[count];
        oceanFloors = new short[count];
        flags = new byte[count];
        biomes = new Holder[count];
        // Slot count is the smallest power of two at least twice the sample count, and at least 2,
        // so the table stays at most half full and every probe loop reaches an empty slot; 5
        // samples give 10, rounded up to 16.
        int slotCount = 1;
        while (slotCount < Math.max(2L, count * 2L)) slotCount <<= 1;
        slots = new int[slotCount];
        int index = 0;
        for (Map.Entry<Long, AccurateHeightSample> entry : raw.entrySet()) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            long key = entry.getKey();
            AccurateHeightSample sample = entry.getValue();
            int x = (int) (key >> 32);
            int z = (int) key;
            Holder<Biome> biome = biomeLookup.get(x, z);
            boolean waterBiome = biome != null && (biome.is(BiomeTags.IS_RIVER)
                    || biome.is(BiomeTags.IS_OCEAN)
                    || biome.is(BiomeTags.IS_DEEP_OCEAN));
            int oceanFloor = sample.oceanFloorWg();
            int worldSurface = sample.worldSurfaceWg();
            // A column counts as water when a river or ocean biome has its floor below sea level,
            // or when the ocean floor lies below the world surface, which means something sits
            // above the floor.
            boolean columnWater = (waterBiome && oceanFloor < seaLevel)
                    || oceanFloor < worldSurface;
            keys[index] = key;
            // Stands on the no-leaves height only when it is more than two blocks above sea level,
            // otherwise on the world surface; with sea level 63, a no-leaves height of 70 is kept,
            // but 64 falls back to the world surface. Both heights are narrowed to short.
            heights[index] = (short) (sample.motionBlockingNoLeaves() > seaLevel + 2
                    ? sample.motionBlockingNoLeaves()
                    : worldSurface);
            oceanFloors[index] = (short) oceanFloor;
            flags[index] = (byte) ((columnWater ? FLAG_COLUMN_WATER : 0)
                    | (waterBiome ? FLAG_WATER_BIOME : 0));
            biomes[index] = biome;
            // Open addressing with linear probing; slot values are index + 1 so 0 means empty.
            int probe = hash(key) & (slotCount - 1);
            while (slots[probe] != 0) probe = (probe + 1) & (slotCount - 1);
            slots[probe] = ++index;
        }
    }

    /** Enumerate exactly the locations used by routing and walk validation. */
    static List<BlockPos> positions(List<BlockPos> path, int step, int halfWidth) {
        LinkedHashMap<Long, BlockPos> out = new LinkedHashMap<>();
        // The radius is the half-width in grid cells, rounded up; a half-width of 64 with step 8
        // gives 8, so each point adds a 17 by 17 block of cells.
        int radius = (halfWidth + step - 1) / step;
        for (int i = 0; i < path.size(); i++) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            BlockPos a = path.get(i);
            // The last path point pairs with itself, so its segment still has one split and
            // samples around that point.
            BlockPos b = path.get(Math.min(i + 1, path.size() - 1));
            // Segments are split about once per step along their longer axis, with at least one
            // split; a 20 by 5 block segment with step 8 gives 2 splits.
            int split = Math.max(1,
                    Math.max(Math.abs(b.getX() - a.getX()), Math.abs(b.getZ() - a.getZ())) / step);
            for (int j = 0; j <= split; j++) {
                // Interpolated points are rounded to whole blocks and then snapped down to a step
                // multiple with floorDiv, so negative coordinates also snap toward negative
                // infinity.
                int x = Math.floorDiv((int) Math.round(a.getX()
                        + (double) ((b.getX() - a.getX()) * j) / split), step) * step;
                int z = Math.floorDiv((int) Math.round(a.getZ()
                        + (double) ((b.getZ() - a.getZ()) * j) / split), step) * step;
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        BlockPos pos = new BlockPos(x + dx * step, 0, z + dz * step);
                        // Keys remove positions shared by neighbouring segments, and the linked
                        // map keeps first-seen order, so the output is deterministic for a given
                        // path.
                        out.putIfAbsent(AccurateHeightSample.key(pos.getX(), pos.getZ()), pos);
                        // The 500,000 limit applies to distinct positions, so overlapping
                        // corridors do not use up the budget.
                        if (out.size() > 500_000) {
                            throw new IllegalArgumentException(
                                    "accurate corridor sample budget exceeded");
                        }
                    }
                }
            }
        }
        return List.copyOf(out.values());
    }

    @FunctionalInterface interface BiomeLookup {
        Holder<Biome> get(int x, int z);
    }

    /**
     * Probes from the key's hash until it finds a matching key or an empty slot, and returns -1
     * when the column was not sampled.
     */
    private int index(int x, int z) {
        long key = AccurateHeightSample.key(x, z);
        int mask = slots.length - 1;
        int probe = hash(key) & mask;
        while (slots[probe] != 0) {
            int index = slots[probe] - 1;
            if (keys[index] == key) return index;
            probe = (probe + 1) & mask;
        }
        return -1;
    }

    /**
     * Mixes the high bits of the packed key into the low bits so that masking with the table size
     * spreads nearby coordinates.
     */
    private static int hash(long key) {
        key ^= key >>> 33;
        key *= 0xff51afd7ed558ccdL;
        key ^= key >>> 33;
        return (int) key;
    }

    @Override public int seaLevel() { return seaLevel; }
    @Override public int step() { return step; }
    @Override public boolean contains(int x, int z) { return index(x, z) >= 0; }
    @Override public boolean hasAccurateSample(int x, int z) { return contains(x, z); }
    /**
     * Unsampled columns read as flat sea-level ground.
     */
    @Override public int height(int x, int z) { int i = index(x, z); return i >= 0 ? heights[i] : seaLevel; }
    @Override public int oceanFloor(int x, int z) { int i = index(x, z); return i >= 0 ? oceanFloors[i] : seaLevel; }
    @Override public Holder<Biome> biome(int x, int z) { int i = index(x, z); return i >= 0 ? biomes[i] : null; }
    @Override public boolean isColumnWater(int x, int z) {
        int i = index(x, z);
        return i >= 0 && (flags[i] & FLAG_COLUMN_WATER) != 0;
    }
    @Override public boolean isWaterBiome(int x, int z) {
        int i = index(x, z);
        return i >= 0 && (flags[i] & FLAG_WATER_BIOME) != 0;
    }

    @Override
    public PathTerrainField.SampleBundle sampleBundle(int x, int z) {
        int i = index(x, z);
        if (i < 0) return new PathTerrainField.SampleBundle(
                seaLevel, seaLevel, false, false, 0);
        int oceanFloor = oceanFloors[i];
        return new PathTerrainField.SampleBundle(heights[i], oceanFloor,
                (flags[i] & FLAG_COLUMN_WATER) != 0,
                (flags[i] & FLAG_WATER_BIOME) != 0,
                Math.max(0, seaLevel - oceanFloor));
    }

    @Override
    public boolean isNearWater(int x, int z, int radius) {
        // The stride is the radius rounded up to a whole number of steps, and at least one step;
        // radius 10 with step 8 gives 16. Only the nine columns of a 3 by 3 pattern at that
        // spacing are tested.
        int stride = Math.max(step, (radius + step - 1) / step * step);
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if (isColumnWater(x + dx * stride, z + dz * stride)) return true;
        }
        return false;
    }
}
