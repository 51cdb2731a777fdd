/*
 * Answers terrain queries over an inclusive block rectangle by finding the predicted tile for each
 * coordinate and reading its floor, surface, water flag and biome index. The most recently used
 * tile is kept, so queries that stay within one tile skip the store. In cached-only mode tiles
 * come only from what the store already holds, and contains reports false where there is none.
 */
package net.syralia.roadweaver.terrain.prediction;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.syralia.roadweaver.terrain.api.PathTerrainField;

/**
 * Field view over predicted tiles.
 *
 * 覆盖预测 tile 的视图。
 */
public final class PredictedTerrainField implements PathTerrainField {

    private final SeedTerrainService service;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    /**
     * When set, tile may return null, so the value methods rely on contains having been true for
     * the same point.
     */
    private final boolean cachedOnly;
    private PredictedTile last;
    /**
     * Starts at a value no tile coordinate reaches, since x >> 8 of any int lies in [-2^23, 2^23 -
     * 1], forcing the first lookup.
     */
    private int lastX = Integer.MIN_VALUE;
    private int lastZ;

    PredictedTerrainField(SeedTerrainService service, int minX, int minZ, int maxX, int maxZ, boolean cachedOnly) {
        this.service = service;
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
        this.cachedOnly = cachedOnly;
    }

    private PredictedTile tile(int x, int z) {
        // Tiles span 256 blocks per side.
        int tx = x >> 8;
        int tz = z >> 8;
        // The arithmetic shift floors negative coordinates, so x = -1 falls in tile -1 rather than
        // 0.
        if (tx != this.lastX || tz != this.lastZ) {
            this.last = this.cachedOnly ? this.service.store.readExisting(tx, tz) : this.service.store.tile(tx, tz);
            this.lastX = tx;
            this.lastZ = tz;
        }

        return this.last;
    }

    @Override
    public boolean contains(int x, int z) {
        // In cached-only mode this loads the tile and replaces the remembered one as a side
        // effect.
        return x >= this.minX && x <= this.maxX && z >= this.minZ && z <= this.maxZ
                && (!this.cachedOnly || this.tile(x, z) != null);
    }

    @Override
    public boolean suppliesSurface(int x, int z) {
        return true;
    }

    @Override
    public int height(int x, int z) {
        return this.tile(x, z).surface(x, z, this.seaLevel(), this.service.predictor.hasFluid);
    }

    @Override
    public int oceanFloor(int x, int z) {
        return this.tile(x, z).ground(x, z);
    }

    @Override
    public boolean isColumnWater(int x, int z) {
        return this.tile(x, z).wet(x, z, this.seaLevel(), this.service.predictor.hasFluid);
    }

    @Override
    public int waterDepth(int x, int z) {
        return this.isColumnWater(x, z) ? this.height(x, z) - this.oceanFloor(x, z) : 0;
    }

    @Override
    public boolean isNearWater(int x, int z, int d) {
        // Only the column itself and the four points exactly d away along the axes are tested, not
        // the cells between.
        return this.isColumnWater(x, z)
                || this.wetWithin(x - d, z)
                || this.wetWithin(x + d, z)
                || this.wetWithin(x, z - d)
                || this.wetWithin(x, z + d);
    }

    private boolean wetWithin(int x, int z) {
        // Points outside the field count as dry instead of being read.
        return this.contains(x, z) && this.isColumnWater(x, z);
    }

    @Override
    public Holder<Biome> biome(int x, int z) {
        return this.service.predictor.palette.get(this.tile(x, z).biome(x, z));
    }

    @Override
    public PathTerrainField.SampleBundle sampleBundle(int x, int z) {
        PredictedTile tile = this.tile(x, z);
        int floor = tile.ground(x, z);
        int sea = this.seaLevel();
        boolean wet = tile.wet(x, z, sea, this.service.predictor.hasFluid);
        int surface = tile.surface(x, z, sea, this.service.predictor.hasFluid);
        Holder<Biome> biome = this.service.predictor.palette.get(tile.biome(x, z));
        // The biome tags are independent of the wet flag, so a dry column can still report a water
        // biome.
        boolean waterBiome = biome.is(BiomeTags.IS_RIVER)
                || biome.is(BiomeTags.IS_OCEAN)
                || biome.is(BiomeTags.IS_DEEP_OCEAN);
        return new PathTerrainField.SampleBundle(
                surface,
                floor,
                wet,
                waterBiome,
                wet ? surface - floor : 0
        );
    }

    @Override
    public int seaLevel() {
        return this.service.predictor.sea;
    }

    @Override
    public int step() {
        return 1;
    }
}
