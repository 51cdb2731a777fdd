// Stand-in for Minecraft's slice operation: samples its input with one coordinate fixed.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.core.Direction;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record SliceFunction(Direction.Axis axis, int coordinate, DensityFunction input) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = context.compile(input);
        return switch (axis) {
            case X -> (c, x, y, z) -> in.sampleValue(c, coordinate, y, z);
            case Y -> (c, x, y, z) -> in.sampleValue(c, x, coordinate, z);
            case Z -> (c, x, y, z) -> in.sampleValue(c, x, y, coordinate);
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input);
        return i == input ? this : new SliceFunction(axis, coordinate, i);
    }

    @Override
    public Interval range() { return input.range(); }

    @Override
    public int domainAxes() { return input.domainAxes() & ~(1 << axis.ordinal()); }
}
