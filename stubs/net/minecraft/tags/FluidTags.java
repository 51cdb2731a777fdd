// Stand-in for Minecraft's FluidTags: the water and lava tags.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>(Set.of("water"));
    public static final TagKey<Fluid> LAVA = new TagKey<>(Set.of("lava"));

    private FluidTags() {}
}
