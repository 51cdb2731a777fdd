// Stand-in for Minecraft's PlacementModifier: one step of a placed feature's placement, named by its type.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

/** {@code count} is set for the count modifier only; in_square and biome take no values. */
public record PlacementModifier(Identifier type, Optional<Integer> count) {
    public static final Codec<PlacementModifier> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("type").forGetter(PlacementModifier::type),
            Codec.INT.optionalFieldOf("count").forGetter(PlacementModifier::count)
    ).apply(instance, PlacementModifier::new));
}
