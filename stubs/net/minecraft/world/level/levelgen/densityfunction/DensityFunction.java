// Stand-in for Minecraft's DensityFunction: a node of the terrain density graph, compiled per world into a DensitySampler.
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.util.Interval;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.Noise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    int X = 1, Y = 2, Z = 4, XYZ = 7;

    /**
     * Decoding always fails in this stub and encoding writes only the toString text, unlike
     * Minecraft, whose codec reads and writes density functions as registry references or inline
     * data.
     */
    Codec<DensityFunction> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DensityFunction value) {
            return DataResult.success(ops.createString(String.valueOf(value)));
        }

        @Override
        public <T> DataResult<DensityFunction> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Density functions are built in code, not decoded");
        }
    };

    DensitySampler compileSampler(CompileContext context);

    DensityFunction rewriteChildren(DfRewriteRule rule);

    Interval range();

    int domainAxes();

    default MapCodec<? extends DensityFunction> codec() { return DensityFunctions.codecFor(getClass()); }

    interface CompileContext {
        DensitySampler compile(DensityFunction function);

        Noise noise(Holder<NormalNoise.NoiseParameters> parameters);

        <T> T seeded(String name, Function<RandomSource, T> factory);
    }
}
