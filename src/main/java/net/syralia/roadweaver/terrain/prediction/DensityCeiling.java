/*
 * Compiles a density function tree once into a flat list of interval evaluators, then checks for
 * one sampled tile whether the function is provably below a ceiling from some vertical layer
 * upward. The constructor walks the tree depth first and deduplicates shared nodes by identity, so
 * each child gets a lower index than its parent. A Window binds one tile, caches the samples it
 * takes, and re-evaluates the root with memoization for each layer that firstEmpty probes in a
 * binary search. Any node it does not model evaluates to its declared range, so every result stays
 * an over-estimate.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.ClampFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.LerpFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.RangeChoiceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;

/**
 * Conservative bounds for a density function tree. This class only proves that a bounded tail cannot reach its
 * ceiling. Unknown nodes fall back to their full declared range.
 *
 * 保守估计密度函数树的上界。
 */
final class DensityCeiling {

    /**
     * Margin, in ulps of the interval minimum, subtracted from the ceiling in below; a maximum
     * within that distance of the ceiling does not count as below it.
     */
    private static final int INTERPOLATION_ULPS = 32;
    private final List<Bounds> nodes = new ArrayList<>();
    private final int root;
    /**
     * Ceiling that nonPositive compares the root's upper bound against.
     */
    private final float maximum;

    DensityCeiling(DensityFunction density, float maximum) {
        this.maximum = maximum;
        this.root = compile(density, new IdentityHashMap<>());
    }

/** 绑定实际 CPU tile；下列区间均按 single 计算。/ Bind one measured CPU tile; all intervals use single precision. */
    Window bind(RandomState state, SamplerContext context, DensityVolume horizontal, DensityVolume vertical,
                SeedPartialBlend.Tile partial) {
        return new Window(state, context, horizontal, vertical, partial);
    }

    /**
     * Returns the node index for a function, compiling it on first sight; the identity map makes a
     * function used in several places compile once, so the window memo also evaluates it once per
     * query.
     */
    private int compile(DensityFunction density, IdentityHashMap<DensityFunction, Integer> seen) {
        Integer existing = seen.get(density);
        if (existing != null) {
            return existing;
        }

        // Transparent wrappers share the node of the function they wrap.
        DensityFunction input = switch (density) {
            case DensityFunctions.HolderHolder holder -> holder.function().value();
            case CacheFunction cache -> cache.input();
            case SeedDensityBranch branch -> branch.function();
            default -> null;
        };
        if (input != null) {
            int index = compile(input, seen);
            seen.put(density, index);
            return index;
        }

        // compileBounds may recurse into compile for the children, so the index is taken only
        // after it returns, which places every child before its parent in nodes.
        Bounds fn = compileBounds(density, seen);
        int index = nodes.size();
        nodes.add(fn);
        seen.put(density, index);
        return index;
    }

    private Bounds compileBounds(DensityFunction density, IdentityHashMap<DensityFunction, Integer> seen) {
        Interval range = density.range();
        if (density instanceof GpuBlendedNoise) {
            return window -> window.blendedRange(range);
        }

        int axes = density.domainAxes();
        // With bit 2 of the axes mask clear and a non-constant range, the function is sampled on
        // the horizontal volume and bounded over the current cells; a constant range skips
        // sampling and, unless an operator below matches, ends as its exact declared range.
        if ((axes & 2) == 0 && range.min() != range.max()) {
            return window -> window.horizontal(density);
        }
        // A mask of exactly 2 is read from the vertical volume, so one column of samples bounds
        // every X/Z position.
        if (axes == 2) {
            return window -> window.vertical(density);
        }

        if (density instanceof BinaryFunction binary) {
            int left = compile(binary.left(), seen);
            int right = compile(binary.right(), seen);
            return switch (binary.type()) {
                case ADD -> window -> Interval.add(window.get(left), window.get(right));
                case SUB -> window -> Interval.sub(window.get(left), window.get(right));
                case MUL -> window -> Interval.mul(window.get(left), window.get(right));
                case DIV -> window -> Interval.div(window.get(left), window.get(right));
                case MIN -> window -> Interval.min(window.get(left), window.get(right));
                case MAX -> window -> Interval.max(window.get(left), window.get(right));
            };
        }

        // Example: with minInclusive 0 and maxExclusive 0.5, an input bound [0.1, 0.4] picks
        // whenInRange, [0.6, 0.9] picks whenOutOfRange, and [0.3, 0.7] straddles the edge so both
        // branches are merged; a NaI input is returned unchanged.
        if (density instanceof RangeChoiceFunction choice) {
            int test = compile(choice.input(), seen);
            int in = compile(choice.whenInRange(), seen);
            int out = compile(choice.whenOutOfRange(), seen);
            return window -> {
                Interval bounds = window.get(test);
                if (bounds.isNaI()) {
                    return bounds;
                }
                if (bounds.min() >= choice.minInclusive() && bounds.max() < choice.maxExclusive()) {
                    return window.get(in);
                }
                if (bounds.max() < choice.minInclusive() || bounds.min() >= choice.maxExclusive()) {
                    return window.get(out);
                }
                return merge(window.get(in), window.get(out));
            };
        }

        if (density instanceof LerpFunction lerp) {
            int alpha = compile(lerp.alpha(), seen);
            int first = compile(lerp.first(), seen);
            int second = compile(lerp.second(), seen);
            // An alpha pinned at exactly 0 or 1 returns that input's bound directly instead of
            // combining both inputs.
            return window -> {
                Interval bounds = window.get(alpha);
                if (bounds.min() == 0.0F && bounds.max() == 0.0F) {
                    return window.get(first);
                }
                if (bounds.min() == 1.0F && bounds.max() == 1.0F) {
                    return window.get(second);
                }
                return Interval.lerp(bounds, window.get(first), window.get(second));
            };
        }

        if (density instanceof ClampFunction clamp) {
            int input = compile(clamp.input(), seen);
            return window -> Interval.clamp(window.get(input), clamp.min(), clamp.max());
        }

        if (density instanceof UnaryFunction unary) {
            int input = compile(unary.input(), seen);
            return switch (unary.type()) {
                case ABS -> window -> Interval.abs(window.get(input));
                case SQUARE -> window -> Interval.square(window.get(input));
                // These maps never decrease, so mapping both endpoints bounds the result; for [-4,
                // 2] QUARTER_NEGATIVE gives [-1, 2].
                case QUARTER_NEGATIVE -> window -> Interval.mapMonotonic(window.get(input), value -> value < 0.0F ? value * 0.25F : value);
                case HALF_NEGATIVE -> window -> Interval.mapMonotonic(window.get(input), value -> value < 0.0F ? value * 0.5F : value);
                case NEGATE -> window -> Interval.sub(Interval.ofExact(0.0F), window.get(input));
                default -> window -> range;
            };
        }

        return window -> range;
    }

    static boolean strictlyNegative(float min, float max) {
        return below(min, max, 0.0F);
    }

    static boolean below(float min, float max, float maximum) {
        // A non-finite or NaN min fails outright, and a NaN max fails the comparison. Example: for
        // min 1.0 the ulp is 2^-23, so the margin is 32 × 2^-23 = 2^-18 and max must be below
        // maximum − 2^-18.
        return Float.isFinite(min) && max < maximum - INTERPOLATION_ULPS * Math.ulp(min);
    }

    private static Interval merge(Interval a, Interval b) {
        // Convex hull of two bounds; NaI on either side spreads to the result, so an unknown input
        // is never narrowed.
        return a.isNaI() || b.isNaI() ? Interval.NaI : Interval.of(Math.min(a.min(), b.min()), Math.max(a.max(), b.max()));
    }

    private static Interval exactSample(float value) {
        return Float.isFinite(value) ? Interval.ofExact(value) : Interval.NaI;
    }

    private interface Bounds {

        Interval evaluate(Window window);
    }

    /**
     * Per-tile evaluation state, inner so its memo matches the compiled node count; sample arrays
     * live as long as the window, while memo is cleared for each query and columnBounds for each
     * group.
     */
    final class Window {

        private final RandomState state;
        private final SamplerContext context;
        private final DensityVolume horizontal;
        private final DensityVolume vertical;
        private final SeedPartialBlend.Tile partial;
        private final Interval[] memo = new Interval[nodes.size()];
        private final IdentityHashMap<DensityFunction, float[]> horizontalSamples = new IdentityHashMap<>();
        private final IdentityHashMap<DensityFunction, VerticalBounds> verticalBounds = new IdentityHashMap<>();
        private final IdentityHashMap<DensityFunction, Interval> columnBounds = new IdentityHashMap<>();
        private int fromX;
        private int toX;
        private int fromZ;
        private int toZ;
        private int start;
        private boolean band;
        private int previousLimit = -1;
        private final GpuBlendedNoise.Lookup blend;
        /**
         * Per column, the minimum and maximum of the blend table from each layer up to the top of
         * that column.
         */
        private final float[] blendMin;
        private final float[] blendMax;

        Window(RandomState state, SamplerContext context, DensityVolume horizontal, DensityVolume vertical,
                SeedPartialBlend.Tile partial) {
            this.state = state;
            this.context = context;
            this.horizontal = horizontal;
            this.vertical = vertical;
            this.partial = partial;
            blend = context.getField(GpuBlendedNoise.SAMPLES) instanceof GpuBlendedNoise.Lookup table ? table : null;
            blendMin = blend == null ? null : blend.values().clone();
            blendMax = blend == null ? null : blend.values().clone();
            if (blend != null) {
                int height = vertical.sizeY();
                // Treats each column as height consecutive entries in layer order and walks down
                // from the second-highest layer, folding in the layer above. Example: a column [3,
                // 1, 2] gives blendMin [1, 1, 2] and blendMax [3, 2, 2].
                for (int column = 0; column < blendMin.length; column += height) {
                    for (int y = height - 2; y >= 0; y--) {
                        int offset = column + y;
                        blendMin[offset] = Math.min(blendMin[offset], blendMin[offset + 1]);
                        blendMax[offset] = Math.max(blendMax[offset], blendMax[offset + 1]);
                    }
                }
            }
        }

    /** 找到首个非正层。/ Find the first non-positive layer. */
        int firstEmpty(DensityVolume group, int firstAirY, int endY) {
            int width = horizontal.stepBlockX();
            int height = vertical.stepBlockY();
            int bottom = vertical.minBlockY();
            // Converts the group's block span into inclusive cell indices; the +1 includes the
            // cell past the group's last block. Example: horizontal min 0, step 4, group 0..15
            // gives cells 0..4.
            fromX = Math.floorDiv(group.minBlockX() - horizontal.minBlockX(), width);
            toX = Math.floorDiv(group.maxBlockX() - horizontal.minBlockX(), width) + 1;
            fromZ = Math.floorDiv(group.minBlockZ() - horizontal.minBlockZ(), width);
            toZ = Math.floorDiv(group.maxBlockZ() - horizontal.minBlockZ(), width) + 1;
            columnBounds.clear();
            if (firstAirY >= endY) {
                return endY;
            }

            // The search runs over layer indices from the one holding firstAirY to the top. The
            // predicate uses suffix bounds, so a layer that passes implies every layer above
            // passes, which keeps the binary search valid; the top layer is never tested and is
            // the result when nothing lower passes.
            int low = Math.floorDiv(Math.max(firstAirY, bottom) - bottom, height);
            int high = vertical.sizeY() - 1;
            int hint = previousLimit;
            // A hint strictly inside the range is tested with the layer below it: if the hint
            // passes and that layer fails, it is the answer at once; otherwise it cuts the range
            // from one side.
            if (hint > low && hint < high) {
                if (nonPositive(hint, false)) {
                    if (nonPositive(hint - 1, false)) {
                        high = hint - 1;
                    } else {
                        return Math.min(endY, Math.max(firstAirY, bottom + hint * height));
                    }
                } else {
                    low = hint + 1;
                }
            }
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (nonPositive(mid, false)) {
                    high = mid;
                } else {
                    low = mid + 1;
                }
            }

            previousLimit = low;
            // Converts the layer back to a block Y, clamped between firstAirY and endY. Example:
            // bottom -64, step 8, layer 20 gives -64 + 160 = 96.
            return Math.min(endY, Math.max(firstAirY, bottom + low * height));
        }

        boolean nonPositiveBand(int y) {
            return (partial != null || blend != null) && nonPositive(y, true);
        }

        private boolean nonPositive(int y, boolean band) {
            start = y;
            this.band = band;
            // Every node's bound depends on start and band, so results from the previous query are
            // discarded.
            Arrays.fill(memo, null);
            Interval range = get(root);
            return below(range.min(), range.max(), maximum);
        }

        private Interval get(int index) {
            Interval bounds = memo[index];
            if (bounds == null) {
                bounds = nodes.get(index).evaluate(this);
                memo[index] = bounds;
            }
            return bounds;
        }

        private Interval blendedRange(Interval fallback) {
            if (partial != null && band) {
                return partial.interval(fromX, toX, fromZ, toZ, start);
            }

            if (blend == null) {
                return fallback;
            }

            float low = Float.POSITIVE_INFINITY;
            float high = Float.NEGATIVE_INFINITY;
            DensityVolume geometry = blend.geometry();
            float[] values = blend.values();
            for (int z = fromZ; z <= toZ; z++) {
                for (int x = fromX; x <= toX; x++) {
                    // In band mode the entry at i + 1 is the next layer up in the same column,
                    // bounding the slab between two layers; otherwise the suffix arrays bound
                    // everything from this layer up.
                    int i = geometry.indexUnchecked(x, start, z);
                    if (band) {
                        low = Math.min(low, Math.min(values[i], values[i + 1]));
                        high = Math.max(high, Math.max(values[i], values[i + 1]));
                    } else {
                        low = Math.min(low, blendMin[i]);
                        high = Math.max(high, blendMax[i]);
                    }
                }
            }

            // An empty cell range leaves the extremes infinite, and a NaN sample turns them NaN
            // through Math.min and Math.max; both give NaI.
            return Float.isFinite(low) && Float.isFinite(high) ? Interval.of(low, high) : Interval.NaI;
        }

        private Interval horizontal(DensityFunction density) {
            Interval cached = columnBounds.get(density);
            if (cached != null) {
                return cached;
            }

            // The whole horizontal volume is sampled once per function and read as the single
            // plane at layer 0; only the min and max over the current cells is recomputed, then
            // cached until the next firstEmpty.
            float[] values = horizontalSamples.computeIfAbsent(density, key -> sample(density, horizontal));
            float lo = Float.POSITIVE_INFINITY;
            float hi = Float.NEGATIVE_INFINITY;
            for (int z = fromZ; z <= toZ; z++) {
                for (int x = fromX; x <= toX; x++) {
                    float value = values[horizontal.indexUnchecked(x, 0, z)];
                    lo = Math.min(lo, value);
                    hi = Math.max(hi, value);
                }
            }

            Interval range = Float.isFinite(lo) && Float.isFinite(hi)
                    ? Interval.of(lo, hi)
                    : Interval.NaI;
            columnBounds.put(density, range);
            return range;
        }

        private Interval vertical(DensityFunction density) {
            VerticalBounds bounds = verticalBounds.computeIfAbsent(density,
                    key -> new VerticalBounds(sample(density, vertical)));
            // Band mode bounds only layers start and start + 1; otherwise the suffix bound covers
            // start through the top.
            return band ? bounds.band(start) : bounds.suffix[start];
        }

        private float[] sample(DensityFunction density, DensityVolume volume) {
            float[] result = new float[volume.size()];
            try (ScopedDensityBuffer values = state.getSampler(density).bind(context).sampleVolume(volume)) {
                for (int i = 0; i < result.length; i++) {
                    result[i] = values.get(i);
                }
            }
            return result;
        }
    }

    private static final class VerticalBounds {

        private final float[] samples;
        private final Interval[] suffix;

        VerticalBounds(float[] samples) {
            this.samples = samples;
            suffix = new Interval[samples.length];
            int last = samples.length - 1;
            // Built from the top down, each entry merging one more sample. Example: samples [2,
            // -1, 5] give suffix [-1, 5], [-1, 5], [5, 5].
            suffix[last] = exactSample(samples[last]);
            for (int y = last - 1; y >= 0; y--) {
                suffix[y] = merge(suffix[y + 1], exactSample(samples[y]));
            }
        }

        Interval band(int y) {
            return merge(exactSample(samples[y]), exactSample(samples[y + 1]));
        }
    }
}
