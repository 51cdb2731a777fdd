// Stand-in for Minecraft's round operation: rounds its input to a multiple of a second density, leaving it unchanged where the multiple is 0.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record RoundFunction(Type type, DensityFunction input, DensityFunction multiple) implements DensityFunction {
    public enum Type {
        FLOOR, CEIL, ROUND, TRUNCATE;

        /** Halves round up (ROUND is floor(q + 0.5)); TRUNCATE rounds toward zero. */
        public float apply(float a, float b) {
            if (b == 0.0F) return a;
            float q = a / b;
            double r = switch (this) {
                case FLOOR -> Math.floor(q);
                case CEIL -> Math.ceil(q);
                case ROUND -> Math.floor(q + 0.5F);
                case TRUNCATE -> q < 0.0F ? Math.ceil(q) : Math.floor(q);
            };
            return (float) r * b;
        }
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = context.compile(input), by = context.compile(multiple);
        return (c, x, y, z) -> type.apply(in.sampleValue(c, x, y, z), by.sampleValue(c, x, y, z));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input), m = rule.rewrite(multiple);
        return i == input && m == multiple ? this : new RoundFunction(type, i, m);
    }

    /** Rounding to a fixed multiple is monotone; otherwise the result lies within one multiple of the input. */
    @Override
    public Interval range() {
        Interval in = input.range(), by = multiple.range();
        if (in.isNaI() || by.isNaI()) return Interval.NaI;
        if (by.min() == by.max()) return Interval.mapMonotonic(in, v -> type.apply(v, by.min())).widen();
        float step = Math.max(Math.abs(by.min()), Math.abs(by.max()));
        return Interval.of(in.min() - step, in.max() + step).widen();
    }

    @Override
    public int domainAxes() { return input.domainAxes() | multiple.domainAxes(); }
}
