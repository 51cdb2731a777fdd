// Stand-in for Minecraft's distance-to-point density function: the distance from a block position under one metric.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record DistanceToPointFunction(BlockPos point, Metric metric) implements DensityFunction {
    public enum Metric {
        EUCLIDEAN, EUCLIDEAN_SQUARED, MANHATTAN, CHEBYSHEV;

        public float apply(float a, float b, float c) {
            return switch (this) {
                case EUCLIDEAN -> (float) Math.sqrt(a * a + b * b + c * c);
                case EUCLIDEAN_SQUARED -> a * a + b * b + c * c;
                case MANHATTAN -> Math.abs(a) + Math.abs(b) + Math.abs(c);
                case CHEBYSHEV -> Math.max(Math.max(Math.abs(a), Math.abs(b)), Math.abs(c));
            };
        }
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        int px = point.getX(), py = point.getY(), pz = point.getZ();
        return (c, x, y, z) -> metric.apply((float) (px - x), (float) (py - y), (float) (pz - z));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    @Override
    public Interval range() { return Interval.of(0.0F, Float.POSITIVE_INFINITY); }

    @Override
    public int domainAxes() { return XYZ; }
}
