/*
 * Checks whether a final density function's sign is decided by a single interpolated cell grid. If
 * it is, the record holds the grid's cell sizes, the grid value above which the output turns
 * positive, and samplers for the grid input both with and without cave branches. compile walks the
 * tree outside cave subtrees and requires exactly one InterpolatedFunction. It then probes the
 * output range with the grid replaced by value intervals on either side of 0 and of
 * Float.MIN_VALUE. openGpu later swaps the envelope's single BlendedNoise for a GPU-backed one in
 * both functions and opens the matching noise source.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import net.minecraft.core.Direction;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.TilingMode;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.GradientFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.syralia.roadweaver.terrain.opencl.SeedGridGpu;

record SurfaceDensity(
    int cellWidth,
    int cellHeight,
    float solidAbove,
    DensityFunction envelopeFunction,
    DensityFunction detailedFunction,
    DensitySampler envelope,
    DensitySampler detailed
) {
    /**
     * Constant put in place of every cave reference by STRIP_CAVES.
     */
    private static final DensityFunction CAVE = DensityFunctions.constant(64.0F);
    /**
     * Replaces cave references with CAVE, then collapses min and max nodes whose operand ranges
     * cannot overlap to the operand that always wins; e.g. min(x in [-1, 2], 64) becomes x.
     */
    private static final DfRewriteRule STRIP_CAVES = new DfRewriteRule() {
        @Override
        public DensityFunction rewrite(DensityFunction node) {
            if (SurfaceDensity.cave(node)) {
                return SurfaceDensity.CAVE;
            }
            DensityFunction stripped = node.rewriteChildren(this);
            // Only nodes that the rewrite changed are simplified; untouched nodes come back as
            // they are.
            if (stripped == node || !(stripped instanceof BinaryFunction binary)) {
                return stripped;
            }
            if (binary.type() != BinaryFunction.Type.MIN && binary.type() != BinaryFunction.Type.MAX) {
                return stripped;
            }
            DensityFunction left = binary.left();
            DensityFunction right = binary.right();
            boolean minimum = binary.type() == BinaryFunction.Type.MIN;
            if (left.range().max() <= right.range().min()) {
                return minimum ? left : right;
            }
            if (right.range().max() <= left.range().min()) {
                return minimum ? right : left;
            }
            return stripped;
        }
    };

    static SurfaceDensity compile(DensityFunction finalDensity, RandomState random) {
        return compile(finalDensity, random, false);
    }

    static SurfaceDensity compileExact(DensityFunction finalDensity, RandomState random) {
        return compile(finalDensity, random, true);
    }

    private static SurfaceDensity compile(DensityFunction finalDensity, RandomState random, boolean exact) {
        ArrayList<InterpolatedFunction> grids = new ArrayList<>(1);
        // Collects each InterpolatedFunction reachable without entering cave subtrees;
        // rewriteChildren serves only to visit, and its result is discarded.
        new DfRewriteRule() {
            @Override
            public DensityFunction rewrite(DensityFunction node) {
                if (SurfaceDensity.cave(node)) {
                    return node;
                }
                if (node instanceof InterpolatedFunction grid) {
                    grids.add(grid);
                }
                node.rewriteChildren(this);
                return node;
            }
        }.rewrite(finalDensity);
        // Anything but exactly one grid yields null.
        if (grids.size() != 1) {
            return null;
        }
        InterpolatedFunction grid = grids.getFirst();
        // Exact mode also needs an input that cannot rise with height; see monotone.
        if (exact && !monotone(grid.input())) {
            return null;
        }
        // A threshold passes when the output stays non-positive for every grid value up to it and
        // is positive for every value above it; the first to pass becomes solidAbove, e.g. 0 when
        // the output is positive only for grid values above 0.
        for (float threshold : new float[] { 0.0F, Float.MIN_VALUE }) {
            if (outputRange(finalDensity, grid, -Float.MAX_VALUE, threshold, exact).max() <= 0.0F
                && outputRange(finalDensity, grid, Math.nextUp(threshold), Float.MAX_VALUE, exact).min() > 0.0F) {
                DensityFunction input = grid.input();
                // The envelope is the input with caves replaced and simplified; detailed is the
                // input unchanged.
                DensityFunction envelope = STRIP_CAVES.rewrite(input);
                return new SurfaceDensity(
                    grid.cellSizeXz(),
                    grid.cellSizeY(),
                    threshold,
                    envelope,
                    input,
                    random.getSampler(envelope),
                    random.getSampler(input)
                );
            }
        }
        return null;
    }

    /**
     * Accepts a constant, or a Y gradient clamped at its ends that runs from a lower to a higher
     * coordinate with a start value at least its end value, so it never rises as Y grows.
     */
    private static boolean monotone(DensityFunction input) {
        return input instanceof ConstantFunction
            || input instanceof GradientFunction gradient
            && gradient.axis() == Direction.Axis.Y
            && gradient.tiling() == TilingMode.CLAMP_TO_EDGE
            && gradient.fromCoordinate() < gradient.toCoordinate()
            && gradient.fromValue() >= gradient.toValue();
    }

    Gpu openGpu(RandomState random) {
        // Identity set of visited nodes, so shared subtrees are walked once; the walk stops at a
        // BlendedNoise without entering it.
        IdentityHashMap<DensityFunction, Boolean> seen = new IdentityHashMap<>();
        ArrayList<BlendedNoise> blends = new ArrayList<>(1);
        new DfRewriteRule() {
            @Override
            public DensityFunction rewrite(DensityFunction node) {
                if (seen.put(node, true) != null) {
                    return node;
                }
                if (node instanceof BlendedNoise blend) {
                    blends.add(blend);
                } else {
                    node.rewriteChildren(this);
                }
                return node;
            }
        }.rewrite(this.envelopeFunction);
        // Only an envelope with exactly one BlendedNoise is converted.
        if (blends.size() != 1) {
            return null;
        }
        BlendedNoise blend = blends.getFirst();
        GpuBlendedNoise replacement = new GpuBlendedNoise(blend);
        // The memo is shared by both rewrites below, so subtrees common to the envelope and
        // detailed functions map to the same rewritten node.
        IdentityHashMap<DensityFunction, DensityFunction> rewritten = new IdentityHashMap<>();
        DfRewriteRule rule = new DfRewriteRule() {
            @Override
            public DensityFunction rewrite(DensityFunction node) {
                if (node == blend) {
                    return replacement;
                }
                DensityFunction result = rewritten.get(node);
                if (result == null) {
                    result = node.rewriteChildren(this);
                    rewritten.put(node, result);
                }
                return result;
            }
        };
        DensitySampler gpuEnvelope = random.getSampler(rule.rewrite(this.envelopeFunction));
        DensitySampler gpuDetailed = random.getSampler(rule.rewrite(this.detailedFunction));
        // When the noise source can't be opened the result is null, though both samplers were
        // already built.
        SeedGridGpu noise = SeedGridGpu.open(random, blend, false);
        return noise == null ? null : new Gpu(noise, gpuEnvelope, gpuDetailed);
    }

    /**
     * Owns the opened noise source, which close releases.
     */
    record Gpu(SeedGridGpu noise, DensitySampler envelope, DensitySampler detailed) implements AutoCloseable {
        @Override
        public void close() {
            this.noise.close();
        }
    }

    private static Interval outputRange(DensityFunction root, InterpolatedFunction grid, float min, float max, boolean exact) {
        // Gradient whose values span min to max; it takes the grid's place, so the root's range
        // shows the output for grid values in that interval.
        DensityFunction probe = DensityFunctions.yClampedGradient(0, 1, min, max);
        return new DfRewriteRule() {
            @Override
            public DensityFunction rewrite(DensityFunction node) {
                if (node == grid) {
                    return probe;
                }
                // The beardifier is replaced by zero so it does not affect the range.
                if (node == DensityFunctions.beardifier()) {
                    return DensityFunctions.zero();
                }
                // Outside exact mode, a min with a cave operand is replaced by its other operand,
                // so caves cannot pull the range down.
                if (!exact && node instanceof BinaryFunction binary && binary.type() == BinaryFunction.Type.MIN) {
                    if (cave(binary.left())) {
                        return rewrite(binary.right());
                    }
                    if (cave(binary.right())) {
                        return rewrite(binary.left());
                    }
                }
                return node.rewriteChildren(this);
            }
        }.rewrite(root).range();
    }

    /**
     * A cave node is a holder whose registry key path contains caves/.
     */
    private static boolean cave(DensityFunction node) {
        return node instanceof DensityFunctions.HolderHolder holder
            && holder.function().unwrapKey()
                .filter(key -> key.identifier().getPath().contains("caves/"))
                .isPresent();
    }
}
