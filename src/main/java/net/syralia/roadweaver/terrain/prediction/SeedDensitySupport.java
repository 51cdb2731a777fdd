/*
 * Rewrites a density function graph so it runs without world blending: blend wrappers become their
 * input, blend alpha becomes 1, and blend offset and beardifier become 0. Lerps whose alpha
 * rewrites to a constant 0 or 1 collapse to one side. normalize walks the graph with one memoized
 * rule. Nodes from the platform density package, or BlendedNoise, get their children rewritten.
 * Any other node goes to normalizeOpaque, which tries an extension adapter, then constant folding,
 * then clamp-child rewriting, and otherwise keeps the node.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.IdentityHashMap;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BlendDensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.ClampFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.LerpFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.syralia.roadweaver.api.SeedTerrainExtensions;

import org.slf4j.LoggerFactory;

/** 保持原版密度图语义，同时为无需修改的已知节点保留原生实现入口。 */
final class SeedDensitySupport {

    private static final String PACKAGE = DensityFunction.class.getPackageName();

    private SeedDensitySupport() {}

    /**
     * Matches the exact package or a subpackage; the added dot keeps sibling packages that only
     * share the name prefix from counting as native.
     */
    static boolean isNative(DensityFunction node) {
        var name = node.getClass().getPackageName();
        return node instanceof BlendedNoise
                || name.equals(PACKAGE)
                || name.startsWith(PACKAGE + '.');
    }

    static DensityFunction normalize(DensityFunction root, RandomState random) {
        return new DfRewriteRule() {
            // Keyed by identity, so each shared node is rewritten once and every parent gets the
            // same replacement.
            private final IdentityHashMap<DensityFunction, DensityFunction> memo = new IdentityHashMap<>();

            @Override
            public DensityFunction rewrite(DensityFunction node) {
                var result = memo.get(node);
                if (result != null) return result;
                // Mapping the node to itself before recursing makes a cycle back to this node
                // resolve to the unrewritten node instead of recursing forever.
                memo.put(node, node);

                if (node instanceof BlendDensityFunction blend) {
                    result = rewrite(blend.input());
                } else if (node == DensityFunctions.blendAlpha()) {
                    result = DensityFunctions.constant(1.0F);
                } else if (node == DensityFunctions.blendOffset() || node == DensityFunctions.beardifier()) {
                    result = DensityFunctions.zero();
                } else if (node instanceof LerpFunction lerp
                        && rewrite(lerp.alpha()) instanceof ConstantFunction alpha
                        && (alpha.value() == 0.0F || alpha.value() == 1.0F)) {
                    // Alpha 0 selects first and alpha 1 selects second. A non-constant alpha falls
                    // through, and the later child rewrite reuses its memoized result.
                    result = rewrite(alpha.value() == 0.0F ? lerp.first() : lerp.second());
                } else if (isNative(node)) {
                    result = node.rewriteChildren(this);
                } else {
                    result = normalizeOpaque(node, random, this);
                }
                memo.put(node, result);
                return result;
            }
        }.rewrite(root);
    }

    private static DensityFunction normalizeOpaque(
            DensityFunction node, RandomState random, DfRewriteRule rule) {
        try {
            var adapter = SeedTerrainExtensions.density(node).orElse(null);
            if (adapter != null) return rule.rewrite(adapter.equivalent(node));
            DensitySampler sampler = random.getSampler(node);
            // Folds only a finite constant that is not negative zero; the raw bits of -0.0f equal
            // Integer.MIN_VALUE.
            if (sampler instanceof ConstantFunction.Sampler constant
                    && Float.isFinite(constant.value())
                    && Float.floatToRawIntBits(constant.value()) != Integer.MIN_VALUE) {
                return DensityFunctions.constant(constant.value());
            }
            // Only clamp samplers get their children rewritten, and the rewrite is kept only if
            // the result is still a clamp.
            if (!(sampler instanceof ClampFunction.Sampler)) return node;
            var rewritten = node.rewriteChildren(rule);
            return rewritten instanceof ClampFunction ? rewritten : node;
        } catch (RuntimeException | LinkageError failure) {
            LoggerFactory.getLogger("roadweaver").debug(
                    "使用密度节点的原生执行路径 {}", node.getClass().getName(), failure);
            return node;
        }
    }
}
