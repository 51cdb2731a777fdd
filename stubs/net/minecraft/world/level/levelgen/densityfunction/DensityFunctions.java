// Stand-in for Minecraft's DensityFunctions: factories for density nodes, and the holder node.
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.GradientFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.SimpleDensityFunction;

public final class DensityFunctions {
    private static final ConstantFunction ZERO = new ConstantFunction(0.0F);
    /**
     * Every node type gets a codec whose decode always fails and whose encode writes only the
     * type's simple name and toString text, whereas Minecraft's node codecs read and write each
     * node's actual fields.
     */
    private static final ClassValue<MapCodec<DensityFunction>> CODECS = new ClassValue<>() {
        @Override
        protected MapCodec<DensityFunction> computeValue(Class<?> type) {
            return new MapCodec<>() {
                @Override
                public <T> DataResult<DensityFunction> decode(DynamicOps<T> ops, Map<String, T> fields) {
                    return DataResult.error(() -> "Cannot decode " + type.getSimpleName() + ": density graphs are built in code");
                }

                @Override
                public <T> DataResult<Void> encode(DensityFunction value, DynamicOps<T> ops, Map<String, T> fields) {
                    fields.put("type", ops.createString(type.getSimpleName()));
                    fields.put("value", ops.createString(value.toString()));
                    return DataResult.success(null);
                }
            };
        }
    };

    private DensityFunctions() {}

    static MapCodec<DensityFunction> codecFor(Class<?> type) { return CODECS.get(type); }

    public static ConstantFunction constant(float value) {
        return Float.floatToRawIntBits(value) == 0 ? ZERO : new ConstantFunction(value);
    }

    public static ConstantFunction zero() { return ZERO; }

    public static DensityFunction blendAlpha() { return SimpleDensityFunction.BLEND_ALPHA; }

    public static DensityFunction blendOffset() { return SimpleDensityFunction.BLEND_OFFSET; }

    public static DensityFunction beardifier() { return SimpleDensityFunction.BEARDIFIER; }

    public static GradientFunction yClampedGradient(int fromY, int toY, float fromValue, float toValue) {
        return new GradientFunction(Direction.Axis.Y, TilingMode.CLAMP_TO_EDGE, fromY, toY, fromValue, toValue);
    }

    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public DensitySampler compileSampler(CompileContext context) { return context.compile(function.value()); }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            DensityFunction held = function.value(), rewritten = rule.rewrite(held);
            if (rewritten == held) return this;
            return new HolderHolder(function.unwrapKey()
                    .<Holder<DensityFunction>>map(key -> new Holder.Reference<>(key, rewritten))
                    .orElseGet(() -> Holder.direct(rewritten)));
        }

        @Override
        public Interval range() { return function.value().range(); }

        @Override
        public int domainAxes() { return function.value().domainAxes(); }

        @Override
        public String toString() { return "HolderHolder[" + function.unwrapKey().map(Object::toString).orElse(String.valueOf(function.value())) + "]"; }
    }
}
