// Stand-in for Minecraft's range choice: one branch where the input lies in [minInclusive, maxExclusive), the other elsewhere.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record RangeChoiceFunction(DensityFunction input, float minInclusive, float maxExclusive,
                                  DensityFunction whenInRange, DensityFunction whenOutOfRange) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler test = context.compile(input), in = context.compile(whenInRange), out = context.compile(whenOutOfRange);
        float min = minInclusive, max = maxExclusive;
        return (c, x, y, z) -> {
            float v = test.sampleValue(c, x, y, z);
            return v >= min && v < max ? in.sampleValue(c, x, y, z) : out.sampleValue(c, x, y, z);
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input), a = rule.rewrite(whenInRange), b = rule.rewrite(whenOutOfRange);
        return i == input && a == whenInRange && b == whenOutOfRange ? this
                : new RangeChoiceFunction(i, minInclusive, maxExclusive, a, b);
    }

    @Override
    public Interval range() {
        Interval t = input.range(), a = whenInRange.range(), b = whenOutOfRange.range();
        if (t.isNaI()) return Interval.NaI;
        if (t.min() >= minInclusive && t.max() < maxExclusive) return a;
        if (t.max() < minInclusive || t.min() >= maxExclusive) return b;
        return a.isNaI() || b.isNaI() ? Interval.NaI : Interval.of(Math.min(a.min(), b.min()), Math.max(a.max(), b.max()));
    }

    @Override
    public int domainAxes() { return input.domainAxes() | whenInRange.domainAxes() | whenOutOfRange.domainAxes(); }
}
