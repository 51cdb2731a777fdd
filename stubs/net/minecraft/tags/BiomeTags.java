// Stand-in for Minecraft's BiomeTags: the water-biome tags, over the stand-in overworld's biomes.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> IS_OCEAN = new TagKey<>(Set.of("ocean", "deep_ocean"));
    public static final TagKey<Biome> IS_DEEP_OCEAN = new TagKey<>(Set.of("deep_ocean"));
    public static final TagKey<Biome> IS_RIVER = new TagKey<>(Set.of("river"));

    private BiomeTags() {}
}
