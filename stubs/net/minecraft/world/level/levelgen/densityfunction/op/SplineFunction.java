// Stand-in for Minecraft's spline density function: a cubic spline over density-function coordinates.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.CubicSpline;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record SplineFunction(CubicSpline<Coordinate> spline) implements DensityFunction {
    public record Coordinate(DensityFunction function) {}

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        CubicSpline<DensitySampler> compiled = spline.mapCoordinates(c -> context.compile(c.function()));
        return (c, x, y, z) -> compiled.apply(s -> s.sampleValue(c, x, y, z));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        boolean[] changed = {false};
        CubicSpline<Coordinate> mapped = spline.mapCoordinates(c -> {
            DensityFunction f = rule.rewrite(c.function());
            if (f == c.function()) return c;
            changed[0] = true;
            return new Coordinate(f);
        });
        return changed[0] ? new SplineFunction(mapped) : this;
    }

    @Override
    public Interval range() { return spline.range(c -> c.function().range()); }

    @Override
    public int domainAxes() {
        int[] axes = {0};
        spline.mapCoordinates(c -> axes[0] |= c.function().domainAxes());
        return axes[0];
    }
}
