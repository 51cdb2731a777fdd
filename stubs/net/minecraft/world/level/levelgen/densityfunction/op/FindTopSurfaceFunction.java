// Stand-in for Minecraft's top-surface search: scans down in cell steps from an upper bound for the first positive density.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record FindTopSurfaceFunction(DensityFunction density, DensityFunction upperBound, int lowerBound, int cellHeight)
        implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler d = context.compile(density), upper = context.compile(upperBound);
        return (c, x, y, z) -> {
            int top = (int) Math.floor(upper.sampleValue(c, x, y, z) / (float) cellHeight) * cellHeight;
            for (int yy = top; yy >= lowerBound; yy -= cellHeight) {
                if (d.sampleValue(c, x, yy, z) > 0.0F) return (float) yy;
            }
            return (float) lowerBound;
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction d = rule.rewrite(density), u = rule.rewrite(upperBound);
        return d == density && u == upperBound ? this : new FindTopSurfaceFunction(d, u, lowerBound, cellHeight);
    }

    @Override
    public Interval range() {
        float upper = upperBound.range().max();
        return Interval.of(lowerBound, Math.max(lowerBound, (float) Math.floor(upper / cellHeight) * cellHeight));
    }

    @Override
    public int domainAxes() { return (density.domainAxes() | upperBound.domainAxes()) & ~Y; }
}
