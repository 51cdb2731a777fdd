// Stand-in for Minecraft's BiomeSource: the biomes a generator can place, and how to resolve them from climate.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    public abstract Set<Holder<Biome>> possibleBiomes();

    public abstract BiomeResolver createResolver(Climate.Sampler sampler);
}
