// Stand-in for Minecraft's interval select: picks functions[i] for the first threshold the input lies below, else the last function.
package net.minecraft.world.level.levelgen.densityfunction.op;

import it.unimi.dsi.fastutil.floats.FloatList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record IntervalSelectFunction(DensityFunction input, FloatList thresholds, List<DensityFunction> functions)
        implements DensityFunction {
    public IntervalSelectFunction {
        if (functions.size() != thresholds.size() + 1) {
            throw new IllegalArgumentException("Need one function more than thresholds: " + thresholds.size() + " and " + functions.size());
        }
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler test = context.compile(input);
        DensitySampler[] choices = functions.stream().map(context::compile).toArray(DensitySampler[]::new);
        float[] limits = thresholds.toFloatArray();
        return (c, x, y, z) -> {
            float a = test.sampleValue(c, x, y, z);
            int i = 0;
            while (i < limits.length && !(a < limits[i])) i++;
            return choices[i].sampleValue(c, x, y, z);
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input);
        boolean changed = i != input;
        List<DensityFunction> rewritten = new ArrayList<>(functions.size());
        for (DensityFunction f : functions) {
            DensityFunction r = rule.rewrite(f);
            changed |= r != f;
            rewritten.add(r);
        }
        return changed ? new IntervalSelectFunction(i, thresholds, List.copyOf(rewritten)) : this;
    }

    @Override
    public Interval range() {
        float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
        for (DensityFunction f : functions) {
            Interval r = f.range();
            if (r.isNaI()) return Interval.NaI;
            lo = Math.min(lo, r.min());
            hi = Math.max(hi, r.max());
        }
        return Interval.of(lo, hi);
    }

    @Override
    public int domainAxes() {
        int axes = input.domainAxes();
        for (DensityFunction f : functions) axes |= f.domainAxes();
        return axes;
    }
}
