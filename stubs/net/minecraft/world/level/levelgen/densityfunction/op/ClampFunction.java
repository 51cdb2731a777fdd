// Stand-in for Minecraft's clamp density operation.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record ClampFunction(DensityFunction input, float min, float max) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) { return new Sampler(context.compile(input), min, max); }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input);
        return i == input ? this : new ClampFunction(i, min, max);
    }

    @Override
    public Interval range() { return Interval.clamp(input.range(), min, max); }

    @Override
    public int domainAxes() { return input.domainAxes(); }

    public record Sampler(DensitySampler input, float min, float max) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return Math.min(Math.max(input.sampleValue(context, x, y, z), min), max);
        }

    }
}
