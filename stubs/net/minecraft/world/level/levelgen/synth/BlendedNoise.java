// Stand-in for Minecraft's BlendedNoise: the 3D terrain noise, a lerp between two 16-octave smeared stacks chosen by an 8-octave selector.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.Interval;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.ClampFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.LerpFunction;

public record BlendedNoise(String name, double xzScale, double yScale, double selectorScale, double fudgeYScale)
        implements DensityFunction {
    private static final float BOUND = PerlinNoise.BOUND * 1.0001F;

    private NoiseStack stack(RandomSource random, int octaves, float amplitude, boolean smeared) {
        NoiseStack.Layer[] layers = new NoiseStack.Layer[octaves];
        for (int i = 0; i < octaves; i++) {
            Noise noise = smeared ? new SmearedPerlinNoise(random, fudgeYScale) : new PerlinNoise(random);
            layers[i] = new NoiseStack.Layer(amplitude * Math.scalb(1.0F, i - octaves), noise, Math.scalb(1.0, -i));
        }
        return new NoiseStack(layers);
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        NoiseStack lower = context.seeded(name + "/lower", r -> stack(r, 16, 1.0F, true));
        NoiseStack upper = context.seeded(name + "/upper", r -> stack(r, 16, 1.0F, true));
        NoiseStack selector = context.seeded(name + "/selector", r -> stack(r, 8, 3.0F, false));
        DensitySampler alpha = new ClampFunction.Sampler(new BinaryFunction.ConstAddSampler(
                new NoiseFunction.Sampler(selector, xzScale / selectorScale, yScale / selectorScale), 0.5F), 0.0F, 1.0F);
        return new LerpFunction.Sampler(alpha, new NoiseFunction.Sampler(lower, xzScale, yScale),
                new NoiseFunction.Sampler(upper, xzScale, yScale));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    @Override
    public Interval range() { return Interval.of(-BOUND, BOUND); }

    @Override
    public int domainAxes() { return XYZ; }
}
