// Stand-in for Minecraft's binary density operation (add, subtract, multiply, divide, min, max).
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;

public record BinaryFunction(Type type, DensityFunction left, DensityFunction right) implements DensityFunction {
    public enum Type {
        ADD, SUB, MUL, DIV, MIN, MAX;

        public float apply(float a, float b) {
            return switch (this) {
                case ADD -> a + b;
                case SUB -> a - b;
                case MUL -> a * b;
                case DIV -> a / b;
                case MIN -> Math.min(a, b);
                case MAX -> Math.max(a, b);
            };
        }
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler l = context.compile(left);
        if (type == Type.ADD && right instanceof ConstantFunction constant) return new ConstAddSampler(l, constant.value());
        return new Sampler(type, l, context.compile(right));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction l = rule.rewrite(left), r = rule.rewrite(right);
        return l == left && r == right ? this : new BinaryFunction(type, l, r);
    }

    @Override
    public Interval range() {
        Interval a = left.range(), b = right.range();
        return switch (type) {
            case ADD -> Interval.add(a, b);
            case SUB -> Interval.sub(a, b);
            case MUL -> Interval.mul(a, b);
            case DIV -> Interval.div(a, b);
            case MIN -> Interval.min(a, b);
            case MAX -> Interval.max(a, b);
        };
    }

    @Override
    public int domainAxes() { return left.domainAxes() | right.domainAxes(); }

    public record Sampler(Type type, DensitySampler left, DensitySampler right) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            return type.apply(left.sampleValue(context, x, y, z), right.sampleValue(context, x, y, z));
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
            left.sampleVolume(context, output, volume);
            try (ScopedDensityBuffer other = context.acquireBuffer(volume)) {
                right.sampleVolume(context, other, volume);
                for (int i = 0, n = volume.size(); i < n; i++) output.set(i, type.apply(output.get(i), other.get(i)));
            }
        }
    }

    public record ConstAddSampler(DensitySampler left, float right) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) { return left.sampleValue(context, x, y, z) + right; }

    }
}
