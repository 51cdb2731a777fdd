// Stand-in for Minecraft's unary density operations.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record UnaryFunction(Type type, DensityFunction input) implements DensityFunction {
    public enum Type {
        ABS, SQUARE, CUBE, SQRT, HALF_NEGATIVE, QUARTER_NEGATIVE, RECIPROCAL, NEGATE, SQUEEZE, LOG, SIGN;

        public float apply(float a) {
            return switch (this) {
                case ABS -> Math.abs(a);
                case SQUARE -> a * a;
                case CUBE -> a * a * a;
                case SQRT -> (float) Math.sqrt(a);
                case HALF_NEGATIVE -> a > 0.0F ? a : a * 0.5F;
                case QUARTER_NEGATIVE -> a > 0.0F ? a : a * 0.25F;
                case RECIPROCAL -> 1.0F / a;
                case NEGATE -> -a;
                case SQUEEZE -> {
                    float c = Math.min(Math.max(a, -1.0F), 1.0F);
                    yield c / 2.0F - c * c * c / 24.0F;
                }
                case LOG -> (float) Math.log(a);
                case SIGN -> a > 0.0F ? 1.0F : a < 0.0F ? -1.0F : a;
            };
        }
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) { return new Sampler(type, context.compile(input)); }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input);
        return i == input ? this : new UnaryFunction(type, i);
    }

    @Override
    public Interval range() {
        Interval in = input.range();
        if (in.isNaI()) return in;
        return switch (type) {
            case ABS -> Interval.abs(in);
            case SQUARE -> Interval.square(in);
            case RECIPROCAL -> Interval.div(Interval.ofExact(1.0F), in);
            case NEGATE -> Interval.of(-in.max(), -in.min());
            case SQRT -> in.min() < 0.0F ? Interval.NaI : Interval.mapMonotonic(in, type::apply);
            case LOG -> in.min() <= 0.0F ? Interval.NaI : Interval.mapMonotonic(in, type::apply).widen();
            case SQUEEZE -> Interval.mapMonotonic(Interval.clamp(in, -1.0F, 1.0F), type::apply).widen();
            default -> Interval.mapMonotonic(in, type::apply);
        };
    }

    @Override
    public int domainAxes() { return input.domainAxes(); }

    public record Sampler(Type type, DensitySampler input) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) { return type.apply(input.sampleValue(context, x, y, z)); }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
            input.sampleVolume(context, output, volume);
            for (int i = 0, n = volume.size(); i < n; i++) output.set(i, type.apply(output.get(i)));
        }
    }
}
