/*
 * Replaces lerp and range-choice density functions with a sampler that evaluates the selector
 * first and then only the branches it needs. For a lerp, selector 0 takes the first branch, 1 the
 * second and any other value blends both; for a range choice, selectors in [min, max) take
 * whenInRange and all others whenOutOfRange. Volume sampling scans the selector results so a
 * branch no cell needs is never sampled.
 */
package net.syralia.roadweaver.terrain.prediction;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.op.LerpFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.RangeChoiceFunction;

record SeedDensityBranch(DensityFunction function) implements DensityFunction {
    /**
     * Functions of any other type are returned unchanged.
     */
    static DensityFunction optimize(DensityFunction function) {
        if (function instanceof LerpFunction lerp) {
            return new SeedDensityBranch(lerp);
        }
        return function instanceof RangeChoiceFunction
                ? new SeedDensityBranch(function)
                : function;
    }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        if (function instanceof LerpFunction lerp) {
            return new Sampler(lerp.alpha().compileSampler(context),
                    lerp.first().compileSampler(context),
                    lerp.second().compileSampler(context), true, 0.0F, 1.0F);
        }
        // Anything other than a LerpFunction is handled as a RangeChoiceFunction.
        var choice = (RangeChoiceFunction) function;
        return new Sampler(choice.input().compileSampler(context),
                choice.whenInRange().compileSampler(context),
                choice.whenOutOfRange().compileSampler(context), false,
                choice.minInclusive(), choice.maxExclusive());
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        // Rewrites the wrapped function's children and keeps the wrapper around the result.
        DensityFunction replacement = function.rewriteChildren(rule);
        return replacement == function ? this : new SeedDensityBranch(replacement);
    }

    @Override
    public Interval range() {
        return function.range();
    }

    @Override
    public int domainAxes() {
        return function.domainAxes();
    }

    @Override
    public MapCodec<? extends DensityFunction> codec() {
        throw new UnsupportedOperationException("Seed density branch sampler");
    }

    /**
     * For a lerp, min and max are passed as 0 and 1 and are not read.
     */
    private record Sampler(DensitySampler selector, DensitySampler first, DensitySampler second,
                           boolean lerp, float min, float max) implements DensitySampler {
        private static final int FIRST = 1;
        private static final int SECOND = 2;
        /**
         * Bit flags, so BOTH is FIRST | SECOND and OR-ing results shows which branches are needed.
         */
        private static final int BOTH = 3;

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
            // The selector is written into output, and the scan stops early once both branches are
            // known to be needed.
            selector.sampleVolume(context, output, volume);
            int branches = 0;
            for (int i = 0; i < output.size() && branches != BOTH; i++) {
                branches |= branches(output.get(i));
            }
            // Only one branch needed: it samples straight over the selector values in output.
            if (branches == FIRST) {
                first.sampleVolume(context, output, volume);
                return;
            }
            if (branches == SECOND) {
                second.sampleVolume(context, output, volume);
                return;
            }
            // Mixed case: both branches go to scoped scratch buffers, then each cell picks or
            // blends using its selector value still held in output.
            try (ScopedDensityBuffer firstOut = context.acquireBuffer(volume);
                 ScopedDensityBuffer secondOut = context.acquireBuffer(volume)) {
                first.sampleVolume(context, firstOut, volume);
                second.sampleVolume(context, secondOut, volume);
                for (int i = 0; i < output.size(); i++) {
                    float value = output.get(i);
                    output.set(i, switch (branches(value)) {
                        case FIRST -> firstOut.get(i);
                        case SECOND -> secondOut.get(i);
                        // Blend, e.g. selector 0.25 with 2 and 6 gives 3; values outside 0 to 1
                        // extrapolate.
                        default -> Mth.lerp(value, firstOut.get(i), secondOut.get(i));
                    });
                }
            }
        }

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            float value = selector.sampleValue(context, x, y, z);
            return switch (branches(value)) {
                case FIRST -> first.sampleValue(context, x, y, z);
                case SECOND -> second.sampleValue(context, x, y, z);
                default -> Mth.lerp(value,
                        first.sampleValue(context, x, y, z),
                        second.sampleValue(context, x, y, z));
            };
        }

        private int branches(float value) {
            if (!lerp) {
                // Max is exclusive and NaN fails both tests, e.g. with min -1 and max 1 a selector
                // of 1 or NaN takes the second branch.
                return value >= min && value < max ? FIRST : SECOND;
            }
            // Only exactly 0 or 1 skips a branch; 0.5 needs both.
            if (value == 0.0F) {
                return FIRST;
            }
            return value == 1.0F ? SECOND : BOTH;
        }
    }
}
