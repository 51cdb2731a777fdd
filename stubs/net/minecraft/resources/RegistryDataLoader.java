// Stand-in for Minecraft's RegistryDataLoader: the data-driven world-generation registries and their element codecs.
package net.minecraft.resources;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class RegistryDataLoader {
    /**
     * Only placed features, unlike the game's full worldgen registry list.
     */
    public static final List<RegistryData<?>> WORLDGEN_REGISTRIES = List.of(
            new RegistryData<>(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC));

    private RegistryDataLoader() {}

    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {}
}
