// Stand-in for Minecraft's End-islands density function: outer islands placed by a seeded simplex noise. No graph here
// holds one; the OpenCL compiler reads its sampler's noise, and the CPU sampler is not rebuilt.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public record EndIslandFunction() implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return new Sampler(context.seeded("end_islands", SimplexNoise::new));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    @Override
    public Interval range() { return Interval.of(-0.84375F, 0.5625F); }

    @Override
    public int domainAxes() { return X | Z; }

    public record Sampler(SimplexNoise islandNoise) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            throw new UnsupportedOperationException("The End islands are computed on the device only");
        }
    }
}
