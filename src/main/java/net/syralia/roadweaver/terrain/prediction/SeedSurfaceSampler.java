/*
 * Prepares a density graph for cheap surface probing by finding an interpolated grid whose corner
 * values cap the final density, so each tile's corners are sampled once and reused. create scans
 * the density and any aquifer noises for vertical band alignment and Y-dependent opaque nodes,
 * then proves a bound with findBound and rejects grids it cannot use. The constructor rewrites the
 * final density so the bound grid reads precomputed corners through the CORNERS context key, and
 * it may open GPU devices for the corners or for the blended noise. Callers fill a tile with
 * corners, wrap the result with context, and then evaluate through bind; close releases the
 * devices.
 */
package net.syralia.roadweaver.terrain.prediction;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Interval;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.ContextBoundSampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.GradientFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.ShiftNoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BlendDensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.ClampFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.LerpFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.SliceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.SplineFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;
import net.syralia.roadweaver.terrain.opencl.SeedGridGpu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns up to two GPU devices, gpu and blendedGpu, which close releases.
 */
final class SeedSurfaceSampler implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("roadweaver");
    /**
     * Upper limit on the combined band alignment; create rejects graphs whose cell heights need a
     * larger common multiple.
     */
    private static final int MAX_BAND_ALIGNMENT = 64;
    /**
     * Key under which context stores a tile's SurfaceCornerGrid, read back by CornerInput nodes in
     * the final graph.
     */
    private static final ContextKey<DensitySampler> CORNERS =
            new ContextKey<>(Identifier.fromNamespaceAndPath("roadweaver", "seed_surface_corners"));

    private final RandomState random;
    private final InterpolatedFunction bound;
    /**
     * Limit proven by findBound for the bound grid: wherever the grid stays at or below it, the
     * whole density stays at or below zero.
     */
    private final float maximum;
    /**
     * Bound grid's input after the column-caching rewrite; it is sampled per tile to fill the
     * corner grid.
     */
    private final DensityFunction cornerDensity;
    /**
     * Full density with the bound grid swapped for the context-backed copy; bind evaluates it.
     */
    private final DensityFunction finalDensity;
    private final DensityCeiling ceiling;
    private final SeedGridGpu gpu;
    /**
     * Volatile because isAccelerated and deviceName read it without the lock that blendedFallback
     * holds while assigning it.
     */
    private volatile SeedGridGpu blendedGpu;
    /**
     * Blended noise still waiting for its own device; set only when the primary gpu exists, and
     * cleared once opened or on close.
     */
    private BlendedNoise pendingBlend;
    private final int sea;
    private final int bandAlignment;
    private final boolean opaqueVertical;
    /**
     * CPU-side blend helper, bound to a tile only when no GPU samples are available for it.
     */
    private final SeedPartialBlend partialBlend;
    /**
     * Number of column cache slots the corner rewrite handed out; it sizes each tile's
     * SeedColumnCache.Table.
     */
    private final int columnSlots;
    private final List<SecondaryBound> secondaryBounds;
    /**
     * Cleared by disableGpuFloors; volatile so tiles started on other threads stop handing the
     * tile to the GPU.
     */
    private volatile boolean gpuFloors = true;

    private SeedSurfaceSampler(RandomState random, DensityFunction density, Bound proof,
                               BlendedNoise blended, boolean useGpu, int sea,
                               int bandAlignment, boolean opaqueVertical) {
        this.random = random;
        this.bound = proof.grid();
        this.maximum = proof.maximum();
        // Each companion grid gets its own ceiling over its raw input; nested others lists are not
        // expanded here because Bound.and already flattened them.
        this.secondaryBounds = proof.others().stream().map(other -> new SecondaryBound(
                other.grid(),
                new DensityCeiling(other.grid().input(), other.maximum()),
                other.maximum()
        )).toList();
        this.sea = sea;
        this.bandAlignment = bandAlignment;
        this.opaqueVertical = opaqueVertical;

        // The final graph reads the bound grid's corners from the per-tile context instead of resampling them.
        InterpolatedFunction shared = new InterpolatedFunction(
                new CornerInput(this.bound.input()),
                this.bound.cellSizeXz(),
                this.bound.cellSizeY());
        // With the bound grid as source, every identical reference to it becomes the shared grid;
        // no blended-noise swap or column caching happens in this pass.
        this.finalDensity = new Rewrite(this.bound, shared, null, false).rewrite(density);
        this.partialBlend = blended == null ? null : SeedPartialBlend.create(random.getSampler(blended));
        // The floor-aware GPU path needs a zero limit, a single grid and 4×4 cells; any other plan
        // gets only the corner kernel.
        if (useGpu && maximum == 0.0F && secondaryBounds.isEmpty()
                && this.bound.cellSizeXz() == 4 && this.bound.cellSizeY() == 4) {
            // FloorGraph strips SeedDensityBranch wrappers down to the shared grid before the
            // graph is handed to the GPU.
            DensityFunction floorDensity = new FloorGraph(shared).rewrite(finalDensity);
            this.gpu = SeedGridGpu.open(random, this.bound.input(), floorDensity, shared);
        } else {
            this.gpu = useGpu ? SeedGridGpu.openSeedCorners(random, this.bound.input(), maximum) : null;
        }
        // Without a primary device the blended-noise device opens right away; with one, opening is
        // deferred through pendingBlend.
        this.blendedGpu = gpu == null && blended != null && useGpu
                ? SeedGridGpu.open(random, blended, false) : null;
        this.pendingBlend = gpu == null ? null : blended;
        // The corner rewrite swaps the blended noise for GpuBlendedNoise and wraps horizontal-only
        // nodes in column caches, counting the slots it assigns.
        Rewrite cornerRewriter = new Rewrite(null, null, blended, true);
        this.cornerDensity = cornerRewriter.rewrite(this.bound.input());
        this.columnSlots = cornerRewriter.columnSlots;
        this.ceiling = new DensityCeiling(cornerDensity, this.maximum);
    }

    /**
     * Returns null whenever the graph can't be handled: band alignment past the limit, no provable
     * bound, a grid outside usableGrid, or a bound grid whose input itself contains interpolation.
     */
    static SeedSurfaceSampler create(RandomState random, DensityFunction density, Aquifer.Config aquifers,
                                     boolean useGpu, int sea) {
        GraphSupport support = new GraphSupport();
        support.rewrite(density);
        // Aquifer noises are scanned as well, so their grids and Y-dependent nodes count toward
        // band alignment and opaqueVertical.
        if (aquifers != null) {
            List.of(aquifers.surfaceLevel(), aquifers.barrierNoise(), aquifers.exclusion(),
                            aquifers.fluidLevelFloodednessNoise(), aquifers.fluidLevelSpreadNoise(),
                            aquifers.lavaNoise())
                    .forEach(support::rewrite);
        }
        int bandAlignment = support.bandAlignment;
        boolean opaqueVertical = support.opaqueVertical;
        if (bandAlignment > MAX_BAND_ALIGNMENT) {
            return null;
        }

        // The strict search runs first; the extended one, which also accepts MAX and non-zero ADD
        // limits with companion grids, is tried only if it finds nothing.
        Bound proof = findBound(density, 0.0F, false);
        if (proof == null) {
            proof = findBound(density, 0.0F, true);
        }
        if (proof == null || !usableGrid(proof.grid()) || proof.others().stream()
                .anyMatch(other -> !usableGrid(other.grid()))) {
            return null;
        }

        // A second scan over the bound grid's input alone detects nested interpolation and
        // collects the blended noises it uses.
        GraphSupport corners = new GraphSupport();
        corners.rewrite(proof.grid().input());
        if (corners.interpolated) {
            return null;
        }
        LOGGER.debug("种子裁剪计划：插值格 {}×{}，上界 {}，附加格 {}，不透明节点补齐 {}",
                proof.grid().cellSizeXz(), proof.grid().cellSizeY(), proof.maximum(),
                proof.others().size(), opaqueVertical);
        // A blended noise is offloaded only when exactly one appears; with zero or several, none
        // is.
        BlendedNoise blended = corners.blended.size() == 1 ? corners.blended.iterator().next() : null;
        return new SeedSurfaceSampler(random, density, proof, blended, useGpu, sea,
                bandAlignment, opaqueVertical);
    }

    private static boolean usableGrid(InterpolatedFunction grid) {
        // Cells must be at least 2 blocks across and between 2 and 32 blocks tall.
        return grid.cellSizeXz() >= 2 && grid.cellSizeY() >= 2 && grid.cellSizeY() <= 32;
    }

    /**
     * Applies only the generic rewrites: blending removed, flat gradients and constant arithmetic
     * folded, branches optimized; no grid is replaced and no column cache is added.
     */
    static DensityFunction optimizeBranches(DensityFunction root) {
        return new Rewrite(null, null, null, false).rewrite(root);
    }

    /**
     * Rounds the band start down to a multiple of bandAlignment, never below minY; e.g. alignment
     * 8 turns 70 into 64 and -5 into -8. A Y-dependent non-native node anywhere forces the start
     * to minY.
     */
    int samplingStart(int bandStart, int minY) {
        return opaqueVertical
                ? minY
                : Math.max(minY, bandStart - Math.floorMod(bandStart, bandAlignment));
    }

    /**
     * Tries the primary device first, then the blended-noise device, then waits on the primary
     * device; the CPU partial blend is bound only when none of these yields samples.
     */
    SurfaceCornerGrid corners(DensityBufferPool pool, DensityVolume tile, SeedGpuWait wait) {
        DensityVolume grid = cornerVolume(tile, bound);
        int height = grid.stepBlockY();
        int width = grid.stepBlockX();
        int y = Math.floorDiv(grid.minBlockY(), height);
        ContextMap.Builder fields = ContextMap.builder()
                .set(SeedColumnCache.TABLE, new SeedColumnCache.Table(grid, columnSlots));
        // Index of the first corner layer handed to the GPU, 32 blocks below sea level and clamped
        // so at least two layers remain; e.g. sea 63, cell height 8 and grid bottom -64 give
        // floorDiv(31, 8) - (-8) = 11.
        int first = Math.clamp(Math.floorDiv(sea - 32, height) - y, 0, grid.sizeY() - 2);
        // Same columns as the corner grid, but only from layer first upward.
        DensityVolume upper = new DensityVolume(
                grid.sizeX(), grid.sizeY() - first, grid.sizeZ(),
                grid.minBlockX(), grid.blockY(first), grid.minBlockZ(), width, height, width);
        // The tile is passed only while GPU floors are enabled.
        DensityVolume floorTile = gpuFloors ? tile : null;
        float[] samples = gpu == null ? null : gpu.sample(upper, floorTile);
        // The blended-noise device is consulted only when the primary device returned nothing,
        // which includes having no primary device at all.
        SeedGridGpu fallback = samples == null ? blendedFallback() : null;
        float[] blendSamples = fallback == null ? null
                : SeedGpuWait.sample(wait, fallback, grid, null);
        // Blended samples cover the whole grid and go into the context for GpuBlendedNoise
        // lookups; without them the primary device is waited on instead.
        if (blendSamples != null) {
            fields.set(GpuBlendedNoise.SAMPLES, new GpuBlendedNoise.Lookup(
                    grid, blendSamples, fallback.cpu()));
        } else if (samples == null && gpu != null) {
            samples = SeedGpuWait.sample(wait, gpu, upper, floorTile);
        }
        SamplerContext context = SamplerContext.builder()
                .enableCaches()
                .useBufferArena(pool)
                .setUserFields(fields.build())
                .build();
        // The CPU partial blend applies only when neither device produced samples.
        SeedPartialBlend.Tile partial = blendSamples == null && samples == null && partialBlend != null
                ? partialBlend.bind(grid) : null;
        SurfaceCornerGrid primary = new SurfaceCornerGrid(random,
                random.getSampler(cornerDensity).bind(context), ceiling, grid, partial, first,
                samples, gpu == null ? Float.NaN : gpu.negativeTolerance(), maximum);
        // Each companion grid is sampled on the CPU over its own corner volume with the same
        // context, with no GPU samples or partial blend.
        for (SecondaryBound proof : secondaryBounds) {
            DensityVolume volume = cornerVolume(tile, proof.grid());
            primary.addCompanion(new SurfaceCornerGrid(random,
                    random.getSampler(proof.grid().input()).bind(context),
                    proof.ceiling(), volume, null, 0, null, Float.NaN, proof.maximum()));
        }
        return primary;
    }

    /**
     * Corner lattice covering the tile, with its minimum aligned down to the cell size and one
     * corner more than the cells spanned; e.g. X 0..15 with cell 4 gives floorDiv(15, 4) - 0 + 2 =
     * 5 corners at 0, 4, 8, 12, 16.
     */
    private static DensityVolume cornerVolume(DensityVolume tile, InterpolatedFunction bound) {
        int width = bound.cellSizeXz();
        int height = bound.cellSizeY();
        int x = Math.floorDiv(tile.minBlockX(), width);
        int y = Math.floorDiv(tile.minBlockY(), height);
        int z = Math.floorDiv(tile.minBlockZ(), width);
        return new DensityVolume(
                Math.floorDiv(tile.maxBlockX(), width) - x + 2,
                Math.floorDiv(tile.maxBlockY(), height) - y + 2,
                Math.floorDiv(tile.maxBlockZ(), width) - z + 2,
                x * width, y * height, z * width,
                width, height, width);
    }

    boolean gpuFloorsEnabled() {
        return gpuFloors;
    }

    void disableGpuFloors() {
        // Once the flag is cleared, later calls return early without logging again.
        if (!gpuFloors) {
            return;
        }
        gpuFloors = false;
        LOGGER.warn("GPU 种子地面高度与原版不同，逐柱判定回退到 CPU");
    }

    /**
     * Wraps a filled corner grid so CornerInput nodes in the final graph read it instead of
     * resampling; the grid must come from corners for the same tile.
     */
    SamplerContext context(DensityBufferPool pool, SurfaceCornerGrid corners) {
        return SamplerContext.builder()
                .enableCaches()
                .useBufferArena(pool)
                .setUserFields(ContextMap.builder().set(CORNERS, corners).build())
                .build();
    }

    /**
     * Samplers bound here need a context built by context, since the shared grid looks up the
     * CORNERS entry.
     */
    DensitySampler.Bound bind(SamplerContext context) {
        return random.getSampler(finalDensity).bind(context);
    }

    boolean isAccelerated() {
        return gpu != null || blendedGpu != null;
    }

    /**
     * Prefers the primary device's name and falls back to the blended device's when the primary is
     * absent or reports an empty name.
     */
    String deviceName() {
        String device = gpu == null ? "" : gpu.deviceName();
        SeedGridGpu fallback = blendedGpu;
        return device.isEmpty() && fallback != null ? fallback.deviceName() : device;
    }

    // Opens the blended-noise device lazily, the first time the primary GPU path yields no samples.
    private synchronized SeedGridGpu blendedFallback() {
        // Synchronized so concurrent tiles open the deferred device once; afterwards pendingBlend
        // is null and later calls just return the device.
        if (pendingBlend != null) {
            blendedGpu = SeedGridGpu.open(random, pendingBlend, false);
            pendingBlend = null;
        }
        return blendedGpu;
    }

    @Override
    public synchronized void close() {
        // Clearing pendingBlend under the same lock keeps blendedFallback from opening a device
        // during or after close.
        pendingBlend = null;
        if (gpu != null) {
            gpu.close();
        }
        if (blendedGpu != null) blendedGpu.close();
    }

    /**
     * Companion grid from an extended MAX bound, carrying its own ceiling and limit.
     */
    private record SecondaryBound(
            InterpolatedFunction grid,
            DensityCeiling ceiling,
            float maximum) {
    }

    /**
     * Proof from findBound: the primary grid, its limit, and companion grids that must also stay
     * under their limits for the bound to hold.
     */
    private record Bound(
            InterpolatedFunction grid,
            float maximum,
            List<Bound> others) {

        /**
         * Keeps this grid as primary and appends the other bound plus its companions, so the list
         * stays flat; e.g. A.and(B with [C]) gives A with [B, C].
         */
        Bound and(Bound other) {
            ArrayList<Bound> companions = new ArrayList<>(others);
            companions.add(other);
            companions.addAll(other.others());
            return new Bound(grid, maximum, List.copyOf(companions));
        }
    }

    // Finds an interpolated grid whose value must stay at or below the given maximum for the density to stay there.
    private static Bound findBound(DensityFunction function, float maximum, boolean extended) {
        // Infinite or NaN limits come from maxAfterAdd when an operand has no finite upper end; no
        // bound is possible then.
        if (!Float.isFinite(maximum)) {
            return null;
        }
        return switch (function) {
            case DensityFunctions.HolderHolder holder ->
                    findBound(holder.function().value(), maximum, extended);
            case CacheFunction cache -> findBound(cache.input(), maximum, extended);
            case BlendDensityFunction blend -> findBound(blend.input(), maximum, extended);
            // SQUEEZE is followed only for limits of -0.25 or more, and its input gets four times
            // the limit; e.g. 0 stays 0 and -0.25 becomes -1.
            case UnaryFunction unary when unary.type() == UnaryFunction.Type.SQUEEZE ->
                    maximum >= -0.25F
                            ? findBound(unary.input(), maximum * 4.0F, extended)
                            : null;
            // A clamp whose lower end is above the limit can never reach it, so it is followed
            // only when min is at or below the limit, and its input keeps the same limit.
            case ClampFunction clamp when clamp.min() <= maximum ->
                    findBound(clamp.input(), maximum, extended);
            case BinaryFunction binary -> findBinaryBound(binary, maximum, extended);
            // The first interpolated grid reached becomes the bound, with the limit carried down
            // to it.
            case InterpolatedFunction interpolated -> new Bound(interpolated, maximum, List.of());
            default -> null;
        };
    }

    private static Bound findBinaryBound(BinaryFunction binary, float maximum,
                                         boolean extended) {
        DensityFunction left = binary.left();
        DensityFunction right = binary.right();
        return switch (binary.type()) {
            // A minimum stays under the limit if either side does, so left is tried first and
            // right only as a fallback.
            case MIN -> {
                Bound found = findBound(left, maximum, extended);
                yield found != null ? found : findBound(right, maximum, extended);
            }
            // A maximum needs both sides under the limit, so it is allowed only in extended mode,
            // and the two proofs are joined.
            case MAX -> {
                Bound first = extended ? findBound(left, maximum, true) : null;
                Bound second = first == null ? null : findBound(right, maximum, true);
                yield second == null ? null : first.and(second);
            }
            case ADD -> {
                // Each side's limit is what remains after the other side's largest value:
                // rightLimit comes from the left operand and leftLimit from the right.
                float rightLimit = maxAfterAdd(left, maximum);
                float leftLimit = maxAfterAdd(right, maximum);
                // Strict mode follows a side only when its limit works out to exactly 0, e.g.
                // maximum 0 with the other operand never above 0, and then passes the original
                // limit down.
                if (!extended) {
                    yield rightLimit == 0.0F ? findBound(right, maximum, false)
                            : leftLimit == 0.0F ? findBound(left, maximum, false) : null;
                }
                Bound found = findBound(left, leftLimit, true);
                yield found != null ? found : findBound(right, rightLimit, true);
            }
            // With a zero limit and a strictly positive factor, the product is at or below 0
            // exactly when the other factor is, so the limit passes through unchanged.
            case MUL -> maximum == 0.0F && positive(left) ? findBound(right, maximum, extended)
                    : maximum == 0.0F && positive(right) ? findBound(left, maximum, extended) : null;
            default -> null;
        };
    }

    /**
     * Limit left for the other addend: unchanged when this operand never exceeds 0, otherwise just
     * below maximum minus its upper end; e.g. maximum 0 and a constant 0.5 give the float right
     * below -0.5. NaN when the upper end is not finite.
     */
    private static float maxAfterAdd(DensityFunction function, float maximum) {
        float constant = unblendedConstant(function);
        float upper = Float.isFinite(constant) ? constant : function.range().max();
        if (!Float.isFinite(upper)) {
            return Float.NaN;
        }
        return upper <= 0.0F ? maximum : Math.nextDown(maximum - upper);
    }

    /**
     * Strictly positive either by its constant or by a range whose minimum is above 0 and whose
     * maximum is finite.
     */
    private static boolean positive(DensityFunction function) {
        float constant = unblendedConstant(function);
        Interval range = function.range();
        return constant > 0.0F || range.min() > 0.0F
                && Float.isFinite(range.max());
    }

    /**
     * Value the function would have with blending off: beardifier and blendOffset count as 0,
     * blendAlpha as 1, wrappers and grids pass through, binaries fold, and a gradient with equal
     * end values over distinct coordinates is flat. NaN means not constant.
     */
    private static float unblendedConstant(DensityFunction function) {
        if (function == DensityFunctions.beardifier() || function == DensityFunctions.blendOffset()) {
            return 0.0F;
        }
        if (function == DensityFunctions.blendAlpha()) {
            return 1.0F;
        }
        return switch (function) {
            case ConstantFunction constant -> constant.value();
            case DensityFunctions.HolderHolder holder ->
                    unblendedConstant(holder.function().value());
            case CacheFunction cache -> unblendedConstant(cache.input());
            case BlendDensityFunction blend -> unblendedConstant(blend.input());
            case InterpolatedFunction grid -> unblendedConstant(grid.input());
            case BinaryFunction binary -> constantBinary(
                    binary.type(),
                    unblendedConstant(binary.left()),
                    unblendedConstant(binary.right()));
            case GradientFunction gradient
                    when gradient.fromValue() == gradient.toValue()
                    && gradient.fromCoordinate() != gradient.toCoordinate() -> gradient.fromValue();
            default -> Float.NaN;
        };
    }

    private static float constantBinary(BinaryFunction.Type type, float left, float right) {
        // DIV by zero can still return an infinity or NaN even with finite inputs.
        if (!Float.isFinite(left) || !Float.isFinite(right)) {
            return Float.NaN;
        }
        return switch (type) {
            case MIN -> Math.min(left, right);
            case MAX -> Math.max(left, right);
            case ADD -> left + right;
            case MUL -> left * right;
            case SUB -> left - right;
            case DIV -> left / right;
        };
    }

    /**
     * Tried before SeedDensityBranch.optimize; an interpolated grid over a finite constant other
     * than -0.0 becomes that constant, while -0.0 and non-finite constants keep their grid.
     */
    private static DensityFunction simplify(DensityFunction function) {
        if (function instanceof InterpolatedFunction grid
                && grid.input() instanceof ConstantFunction constant
                && Float.floatToRawIntBits(constant.value()) != Float.floatToRawIntBits(-0.0F)
                && Float.isFinite(constant.value())) {
            return constant;
        }
        // A lerp whose alpha is constant exactly 0 or 1 collapses to that endpoint.
        if (function instanceof LerpFunction lerp && lerp.alpha() instanceof ConstantFunction alpha) {
            if (alpha.value() == 0.0F) {
                return lerp.first();
            }
            if (alpha.value() == 1.0F) {
                return lerp.second();
            }
        }
        if (function instanceof BinaryFunction binary) {
            if (binary.left() instanceof ConstantFunction left
                    && binary.right() instanceof ConstantFunction right) {
                float value = constantBinary(binary.type(), left.value(), right.value());
                if (Float.isFinite(value)) {
                    return DensityFunctions.constant(value);
                }
            }
            // Multiplying by a constant 1 on either side drops the multiplication.
            if (binary.type() == BinaryFunction.Type.MUL) {
                if (binary.left() instanceof ConstantFunction leftOne && leftOne.value() == 1.0F) {
                    return binary.right();
                }
                if (binary.right() instanceof ConstantFunction rightOne && rightOne.value() == 1.0F) {
                    return binary.left();
                }
            }
        }
        return SeedDensityBranch.optimize(function);
    }

    /**
     * Memoized graph rewrite behind three uses: swapping the bound grid, preparing corner inputs
     * with column caches, and plain optimization.
     */
    private static final class Rewrite implements DfRewriteRule {
        /**
         * Identity memo so a node shared by several parents is rewritten once, stays shared, and
         * gets at most one column slot.
         */
        private final IdentityHashMap<DensityFunction, DensityFunction> memo = new IdentityHashMap<>();
        private final DensityFunction source;
        private final DensityFunction shared;
        private final BlendedNoise blended;
        private final boolean cacheColumns;
        /**
         * Next free column slot; the constructor reads it after the corner rewrite.
         */
        private int columnSlots;

        Rewrite(DensityFunction source, DensityFunction shared,
                BlendedNoise blended, boolean cacheColumns) {
            this.source = source;
            this.shared = shared;
            this.blended = blended;
            this.cacheColumns = cacheColumns;
        }

        @Override
        public DensityFunction rewrite(DensityFunction function) {
            // The source and blended swaps run before the memo and are never stored in it.
            if (function == source) {
                return shared;
            }
            if (function == blended) {
                return new GpuBlendedNoise(blended);
            }
            DensityFunction result = memo.get(function);
            if (result != null) {
                return result;
            }
            // Blend wrappers are dropped, blend helpers become constants, and a gradient with
            // bitwise-equal end values other than -0.0 over distinct coordinates becomes a
            // constant; native nodes are rebuilt from rewritten children and simplified, while
            // other nodes are kept without visiting their children.
            result = function instanceof BlendDensityFunction blend ? rewrite(blend.input())
                    : function == DensityFunctions.beardifier() || function == DensityFunctions.blendOffset()
                        ? DensityFunctions.zero()
                : function == DensityFunctions.blendAlpha() ? DensityFunctions.constant(1.0F)
                            : function instanceof GradientFunction gradient
                                    && Float.floatToRawIntBits(gradient.fromValue())
                                            == Float.floatToRawIntBits(gradient.toValue())
                                    && Float.floatToRawIntBits(gradient.fromValue())
                                            != Float.floatToRawIntBits(-0.0F)
                                    && gradient.fromCoordinate() != gradient.toCoordinate()
                                        ? DensityFunctions.constant(gradient.fromValue())
                                : SeedDensitySupport.isNative(function)
                                        ? simplify(function.rewriteChildren(this))
                                        : function;
            // Horizontal-only nodes get a per-column cache slot.
            if (cacheColumns && result.domainAxes() != 0 && (result.domainAxes() & 2) == 0) {
                // An existing cache is replaced by a column cache around its input rather than
                // wrapped again; apart from caches, only slices, splines and noises are wrapped.
                if (result instanceof CacheFunction cache) {
                    result = new SeedColumnCache(cache.input(), columnSlots++);
                } else if (result instanceof SliceFunction || result instanceof SplineFunction
                        || result instanceof NoiseFunction || result instanceof ShiftNoiseFunction) {
                    result = new SeedColumnCache(result, columnSlots++);
                }
            }
            memo.put(function, result);
            return result;
        }
    }

    /**
     * Compiles to a sampler tied to the CORNERS context entry; range and domainAxes delegate so
     * bound analysis treats it like its input.
     */
    private record CornerInput(DensityFunction input) implements DensityFunction {

        @Override
        public DensitySampler compileSampler(CompileContext context) {
            return new ContextBoundSampler(CORNERS, input.compileSampler(context));
        }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            DensityFunction replacement = rule.rewrite(input);
            // Returns itself when the child is unchanged, preserving identity for memo and source
            // checks.
            return replacement == input ? this : new CornerInput(replacement);
        }

        @Override
        public Interval range() {
            return input.range();
        }

        @Override
        public int domainAxes() {
            return input.domainAxes();
        }

        @Override
        public MapCodec<? extends DensityFunction> codec() {
            // Runtime-only node with no codec, so it cannot be serialized.
            throw new UnsupportedOperationException("Seed surface corners");
        }
    }

    /**
     * Builds the GPU floor graph by removing SeedDensityBranch wrappers everywhere except below
     * the primary grid, which is returned untouched.
     */
    private record FloorGraph(InterpolatedFunction primary) implements DfRewriteRule {

        @Override
        public DensityFunction rewrite(DensityFunction input) {
            if (input == primary) {
                return input;
            }
            DensityFunction density = input instanceof SeedDensityBranch branch
                    ? branch.function() : input;
            return density.rewriteChildren(this);
        }
    }

    /**
     * Read-only scan used by create: records blended noises, whether any interpolated grid
     * appears, the combined band alignment of grid heights, and whether a non-native node depends
     * on Y. Every node is returned unchanged.
     */
    private static final class GraphSupport implements DfRewriteRule {
        private final Set<DensityFunction> seen =
                Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<BlendedNoise> blended =
                Collections.newSetFromMap(new IdentityHashMap<>());
        private boolean interpolated;
        private boolean opaqueVertical;
        private int bandAlignment = 1;

        @Override
        public DensityFunction rewrite(DensityFunction function) {
            // Identity set so a shared subgraph is visited only once.
            if (!seen.add(function)) {
                return function;
            }
            // Blended noise is recorded and not descended into.
            if (function instanceof BlendedNoise noise) {
                blended.add(noise);
                return function;
            }
            if (SeedDensitySupport.isNative(function)) {
                if (function instanceof InterpolatedFunction grid) {
                    interpolated = true;
                    bandAlignment = combinedAlignment(bandAlignment, grid.cellSizeY());
                }
                function.rewriteChildren(this);
            } else if ((function.domainAxes() & 2) != 0) {
                opaqueVertical = true;
            }
            return function;
        }

        // Smallest multiple of the current alignment that the cell height divides, or one past the limit if none fits.
        private static int combinedAlignment(int alignment, int height) {
            // This yields the least common multiple of the two; e.g. alignment 8 and height 12 try
            // 8, 16, 24 and return 24, while 65 makes create return null.
            for (int next = alignment; next <= MAX_BAND_ALIGNMENT; next += alignment) {
                if (next % height == 0) {
                    return next;
                }
            }
            return MAX_BAND_ALIGNMENT + 1;
        }
    }
}
