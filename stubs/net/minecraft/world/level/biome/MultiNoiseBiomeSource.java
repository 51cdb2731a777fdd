// Stand-in for Minecraft's MultiNoiseBiomeSource: each position takes the biome whose climate point is nearest.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MultiNoiseBiomeSource extends BiomeSource {
    private final List<Entry> entries;

    public MultiNoiseBiomeSource(List<Entry> entries) { this.entries = List.copyOf(entries); }

    public record Entry(Climate.TargetPoint point, Holder<Biome> biome) {}

    public static MultiNoiseBiomeSource overworld() {
        List<Entry> entries = List.of(
                entry("deep_ocean", 0.0F, -0.9F), entry("ocean", 0.0F, -0.45F),
                entry("snowy_plains", -0.8F, 0.3F), entry("forest", -0.2F, 0.3F),
                entry("plains", 0.25F, 0.3F), entry("desert", 0.8F, 0.3F));
        RegistryAccess.BUILTIN.register(ResourceKey.create(Identifier.withDefaultNamespace("worldgen/multi_noise_biome_source_parameter_list"),
                Identifier.withDefaultNamespace("overworld")), new MultiNoiseBiomeSourceParameterList(entries));
        return new MultiNoiseBiomeSource(entries);
    }

    private static Entry entry(String name, float climateTemperature, float continentalness) {
        ResourceKey<Biome> key = ResourceKey.create(Identifier.withDefaultNamespace("worldgen/biome"), Identifier.withDefaultNamespace(name));
        return new Entry(new Climate.TargetPoint(climateTemperature, continentalness), new Holder.Reference<>(key, new Biome()));
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (Entry entry : entries) biomes.add(entry.biome());
        return biomes;
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> {
            Climate.TargetPoint at = sampler.sample(x, y, z);
            Entry best = entries.getFirst();
            // Picks the nearest single point by squared distance, with the earlier entry winning
            // ties, where the game measures distance to parameter ranges.
            for (Entry entry : entries) if (entry.point().distanceSquared(at) < best.point().distanceSquared(at)) best = entry;
            return best.biome();
        };
    }
}
