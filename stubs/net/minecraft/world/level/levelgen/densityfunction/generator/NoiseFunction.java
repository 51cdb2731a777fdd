// Stand-in for Minecraft's noise density function: a seeded noise at scaled, optionally shifted coordinates.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.core.Holder;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.Noise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public record NoiseFunction(Holder<NormalNoise.NoiseParameters> noise, double xzScale, double yScale,
                            DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ) implements DensityFunction {
    public NoiseFunction(Holder<NormalNoise.NoiseParameters> noise, double xzScale, double yScale) {
        this(noise, xzScale, yScale, DensityFunctions.zero(), DensityFunctions.zero(), DensityFunctions.zero());
    }

    private static boolean zero(DensityFunction f) { return f instanceof ConstantFunction c && c.value() == 0.0F; }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        Noise seeded = context.noise(noise);
        if (zero(shiftX) && zero(shiftY) && zero(shiftZ)) return new Sampler(seeded, xzScale, yScale);
        return new Shifted(seeded, xzScale, yScale, context.compile(shiftX), context.compile(shiftY), context.compile(shiftZ));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction x = rule.rewrite(shiftX), y = rule.rewrite(shiftY), z = rule.rewrite(shiftZ);
        return x == shiftX && y == shiftY && z == shiftZ ? this : new NoiseFunction(noise, xzScale, yScale, x, y, z);
    }

    @Override
    public Interval range() {
        float bound = noise.value().maxValue();
        return Interval.of(-bound, bound);
    }

    @Override
    public int domainAxes() {
        return (xzScale != 0.0 ? X | Z : 0) | (yScale != 0.0 ? Y : 0)
                | shiftX.domainAxes() | shiftY.domainAxes() | shiftZ.domainAxes();
    }

    public record Sampler(Noise noise, double xzScale, double yScale) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return noise.get(x * xzScale, y * yScale, z * xzScale);
        }
    }

    public record Shifted(Noise noise, double xzScale, double yScale, DensitySampler shiftX, DensitySampler shiftY,
                          DensitySampler shiftZ) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return noise.get(x * xzScale + shiftX.sampleValue(context, x, y, z),
                    y * yScale + shiftY.sampleValue(context, x, y, z),
                    z * xzScale + shiftZ.sampleValue(context, x, y, z));
        }
    }
}
