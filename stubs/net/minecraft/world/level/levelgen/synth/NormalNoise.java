// Stand-in for Minecraft's NormalNoise: noise parameters (octaves and their amplitudes) and the stack built from them.
package net.minecraft.world.level.levelgen.synth;

import java.util.Arrays;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.util.RandomSource;

public final class NormalNoise {
    public static final Codec<NoiseParameters> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, NoiseParameters value) {
            return DataResult.success(ops.createString(value.toString()));
        }

        @Override
        public <T> DataResult<NoiseParameters> parse(DynamicOps<T> ops, T input) {
            // Decoding always fails in this stub; Minecraft's codec reads firstOctave and
            // amplitudes from data.
            return DataResult.error(() -> "Noise parameters are built in code, not decoded");
        }
    };

    private NormalNoise() {}

    /**
     * Builds one Perlin stack, one layer per amplitude; Minecraft's NormalNoise combines two such
     * stacks and scales them by a value factor.
     */
    public static NoiseStack create(RandomSource random, NoiseParameters parameters) {
        NoiseStack.Layer[] layers = new NoiseStack.Layer[parameters.amplitudes.length];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new NoiseStack.Layer((float) parameters.amplitudes[i], new PerlinNoise(random),
                    Math.scalb(1.0, parameters.firstOctave + i));
        }
        return new NoiseStack(layers);
    }

    public record NoiseParameters(int firstOctave, double... amplitudes) {

        public float maxValue() {
            float bound = 0.0F;
            for (double amplitude : amplitudes) bound += Math.abs((float) amplitude) * PerlinNoise.BOUND;
            return bound * 1.00001F + Float.MIN_NORMAL;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NoiseParameters p && p.firstOctave == firstOctave && Arrays.equals(p.amplitudes, amplitudes);
        }

        @Override
        public int hashCode() { return firstOctave * 31 + Arrays.hashCode(amplitudes); }

        @Override
        public String toString() { return "NoiseParameters[" + firstOctave + ", " + Arrays.toString(amplitudes) + "]"; }
    }
}
