// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterList: a named set of biomes with their climate points.
package net.minecraft.world.level.biome;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public record MultiNoiseBiomeSourceParameterList(List<MultiNoiseBiomeSource.Entry> entries) {
    public static final Codec<MultiNoiseBiomeSourceParameterList> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, MultiNoiseBiomeSourceParameterList value) {
            return DataResult.success(ops.createList(value.entries.stream().map(entry -> ops.createString(
                    entry.biome().unwrapKey().orElseThrow().identifier() + "@" + entry.point())).toList()));
        }

        @Override
        public <T> DataResult<MultiNoiseBiomeSourceParameterList> parse(DynamicOps<T> ops, T input) {
            // Decoding always fails in this stub, unlike the game's codec, which reads a parameter
            // list by its preset name.
            return DataResult.error(() -> "Parameter lists are built in code, not decoded");
        }
    };
}
