// Stand-in for Minecraft's distance-to-point density function: the distance from a block position under one metric.
// No graph here holds one; the OpenCL compiler reads its point and metric, and the CPU sampler is not rebuilt.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record DistanceToPointFunction(BlockPos point, Metric metric) implements DensityFunction {
    public enum Metric {
        EUCLIDEAN, EUCLIDEAN_SQUARED, MANHATTAN, CHEBYSHEV
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        throw new UnsupportedOperationException("The distance to a point is computed on the device only");
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    @Override
    public Interval range() { return Interval.of(0.0F, Float.POSITIVE_INFINITY); }

    @Override
    public int domainAxes() { return XYZ; }
}
