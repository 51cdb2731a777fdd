/*
 * Interface exposing an aquifer's sampling ceiling, grid index, location and fluid caches, and
 * fluid computation.
 */
package net.syralia.roadweaver.terrain.prediction;

import net.minecraft.world.level.levelgen.Aquifer;

public interface SeedAquiferAccess {
    int roadweaver$getSkipSamplingAboveY();

    int roadweaver$getIndex(int gridX, int gridY, int gridZ);

    long[] roadweaver$getAquiferLocationCache();

    Aquifer.FluidStatus[] roadweaver$getAquiferCache();

    Aquifer.FluidStatus roadweaver$computeFluid(int x, int y, int z);
}
