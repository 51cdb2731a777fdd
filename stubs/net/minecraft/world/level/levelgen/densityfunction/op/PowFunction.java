// Stand-in for Minecraft's power operation: base raised to exponent, computed in double and rounded to float.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record PowFunction(DensityFunction base, DensityFunction exponent) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler b = context.compile(base), e = context.compile(exponent);
        return (c, x, y, z) -> (float) Math.pow(b.sampleValue(c, x, y, z), e.sampleValue(c, x, y, z));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction b = rule.rewrite(base), e = rule.rewrite(exponent);
        return b == base && e == exponent ? this : new PowFunction(b, e);
    }

    /** Bounded only for a non-negative base and a fixed exponent, where the power is monotone. */
    @Override
    public Interval range() {
        Interval b = base.range(), e = exponent.range();
        if (b.isNaI() || e.isNaI() || b.min() < 0.0F || e.min() != e.max()) return Interval.NaI;
        float lo = (float) Math.pow(b.min(), e.min()), hi = (float) Math.pow(b.max(), e.min());
        return Interval.of(Math.min(lo, hi), Math.max(lo, hi)).widen();
    }

    @Override
    public int domainAxes() { return base.domainAxes() | exponent.domainAxes(); }
}
