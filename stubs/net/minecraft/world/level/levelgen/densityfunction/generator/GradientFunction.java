// Stand-in for Minecraft's gradient density function: linear in one axis between two coordinates.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.core.Direction;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.TilingMode;

public record GradientFunction(Direction.Axis axis, TilingMode tiling, int fromCoordinate, int toCoordinate,
                               float fromValue, float toValue) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        int span = toCoordinate - fromCoordinate, low = Math.min(fromCoordinate, toCoordinate), high = Math.max(fromCoordinate, toCoordinate);
        float factor = (toValue - fromValue) / span;
        return (ctx, x, y, z) -> {
            int v = axis.choose(x, y, z);
            int coord = switch (tiling) {
                case CLAMP_TO_EDGE -> Math.min(Math.max(v, low), high) - fromCoordinate;
                case REPEAT -> Math.floorMod(v - fromCoordinate, span);
                case MIRRORED_REPEAT -> {
                    int r = Math.floorMod(v - fromCoordinate, span);
                    yield ((v - fromCoordinate - r) / span & 1) == 0 ? r : span - r;
                }
            };
            return fromValue + (float) coord * factor;
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    @Override
    public Interval range() { return Interval.of(Math.min(fromValue, toValue), Math.max(fromValue, toValue)); }

    @Override
    public int domainAxes() { return axis == Direction.Axis.X ? X : axis == Direction.Axis.Y ? Y : Z; }
}
