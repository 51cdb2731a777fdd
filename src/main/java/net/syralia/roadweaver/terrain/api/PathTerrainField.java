package net.syralia.roadweaver.terrain.api;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** The terrain a road search sees: per column heights, water and biome, on a grid of {@link #step()} blocks. */
public interface PathTerrainField {
    boolean contains(int x, int z);

    /** Whether {@link #height} is the surface itself rather than an estimate around samples. */
    default boolean suppliesSurface(int x, int z) {
        return false;
    }

    default boolean hasAccurateSample(int x, int z) {
        return false;
    }

    int height(int x, int z);

    int oceanFloor(int x, int z);

    boolean isColumnWater(int x, int z);

    default boolean isWaterBiome(int x, int z) {
        return sampleBundle(x, z).waterBiome();
    }

    default int waterDepth(int x, int z) {
        return sampleBundle(x, z).waterDepth();
    }

    boolean isNearWater(int x, int z, int distance);

    Holder<Biome> biome(int x, int z);

    SampleBundle sampleBundle(int x, int z);

    int seaLevel();

    int step();

    record SampleBundle(int height, int oceanFloor, boolean columnWater, boolean waterBiome, int waterDepth) {
    }
}
