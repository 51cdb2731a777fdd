// Stand-in for Minecraft's constant density function.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record ConstantFunction(float value) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) { return new Sampler(value); }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    @Override
    public Interval range() { return Float.isFinite(value) ? Interval.ofExact(value) : Interval.NaI; }

    @Override
    public int domainAxes() { return 0; }

    public record Sampler(float value) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) { return value; }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
            output.setRange(0, volume.size(), value);
        }
    }
}
