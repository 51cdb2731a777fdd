// Stand-in for Minecraft's PlacedFeature: a configured feature, named by its id, and the modifiers that place it.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record PlacedFeature(Identifier feature, List<PlacementModifier> placement) {
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("feature").forGetter(PlacedFeature::feature),
            PlacementModifier.CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::placement)
    ).apply(instance, PlacedFeature::new));

    /** Registers a few of the overworld's placed features (ores spread per chunk) in the built-in registries. */
    public static void bootstrapOverworld() {
        register("ore_coal_upper", "ore_coal", 30);
        register("ore_iron_middle", "ore_iron", 10);
        register("ore_diamond", "ore_diamond_small", 7);
    }

    /**
     * Each ore gets only count, in_square and biome modifiers; Minecraft's versions also carry a
     * height-range modifier between in_square and biome.
     */
    private static void register(String name, String feature, int count) {
        RegistryAccess.BUILTIN.register(ResourceKey.create(Identifier.withDefaultNamespace("worldgen/placed_feature"),
                Identifier.withDefaultNamespace(name)), new PlacedFeature(Identifier.withDefaultNamespace(feature), List.of(
                new PlacementModifier(Identifier.withDefaultNamespace("count"), Optional.of(count)),
                new PlacementModifier(Identifier.withDefaultNamespace("in_square"), Optional.empty()),
                new PlacementModifier(Identifier.withDefaultNamespace("biome"), Optional.empty()))));
    }
}
