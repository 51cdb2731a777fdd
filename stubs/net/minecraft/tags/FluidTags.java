// Stand-in for Minecraft's FluidTags: the water tag.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>(Identifier.withDefaultNamespace("water"), Set.of("water"));

    private FluidTags() {}
}
