// Stand-in for Minecraft's shift density functions: four times a noise at quarter-scale coordinates, used to warp other noises.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.core.Holder;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.Noise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface ShiftNoiseFunction extends DensityFunction {
    Holder<NormalNoise.NoiseParameters> offsetNoise();

    @Override
    default DensitySampler compileSampler(CompileContext context) {
        return new Sampler(context.noise(offsetNoise()), this instanceof ShiftA);
    }

    @Override
    default DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    @Override
    default Interval range() {
        float bound = offsetNoise().value().maxValue() * 4.0F;
        return Interval.of(-bound, bound);
    }

    @Override
    default int domainAxes() { return X | Z; }

    record ShiftA(Holder<NormalNoise.NoiseParameters> offsetNoise) implements ShiftNoiseFunction {}

    record ShiftB(Holder<NormalNoise.NoiseParameters> offsetNoise) implements ShiftNoiseFunction {}

    /** A warps with (x, 0, z), B with (z, x, 0). */
    record Sampler(Noise noise, boolean shiftA) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return (shiftA ? noise.get(x * 0.25, 0.0, z * 0.25) : noise.get(z * 0.25, x * 0.25, 0.0)) * 4.0F;
        }
    }
}
