// Stand-in for Minecraft's lerp operation: first + alpha * (second - first), taking a side exactly at alpha 0 or 1.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Mth;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record LerpFunction(DensityFunction alpha, DensityFunction first, DensityFunction second) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return new Sampler(context.compile(alpha), context.compile(first), context.compile(second));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction a = rule.rewrite(alpha), f = rule.rewrite(first), s = rule.rewrite(second);
        return a == alpha && f == first && s == second ? this : new LerpFunction(a, f, s);
    }

    @Override
    public Interval range() {
        Interval a = alpha.range();
        if (a.min() == 0.0F && a.max() == 0.0F) return first.range();
        if (a.min() == 1.0F && a.max() == 1.0F) return second.range();
        return Interval.lerp(a, first.range(), second.range());
    }

    @Override
    public int domainAxes() { return alpha.domainAxes() | first.domainAxes() | second.domainAxes(); }

    public record Sampler(DensitySampler alpha, DensitySampler first, DensitySampler second) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            float a = alpha.sampleValue(context, x, y, z);
            if (a == 0.0F) return first.sampleValue(context, x, y, z);
            if (a == 1.0F) return second.sampleValue(context, x, y, z);
            return Mth.lerp(a, first.sampleValue(context, x, y, z), second.sampleValue(context, x, y, z));
        }

    }
}
