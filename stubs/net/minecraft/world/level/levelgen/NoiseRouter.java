// Stand-in for Minecraft's NoiseRouter: the density functions a noise generator samples.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseRouter(DensityFunction finalDensity, DensityFunction chunkSurfaceLevel, DensityFunction continents,
                          DensityFunction temperature) {}
