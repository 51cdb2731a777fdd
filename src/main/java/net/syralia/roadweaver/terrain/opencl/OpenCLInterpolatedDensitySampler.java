/*
 * Compiles a density function tree into a CPU expression whose leaves are interpolated stages.
 * Each stage's input is evaluated on the OpenCL device only at cell-corner lattice points, then
 * interpolated per block on the CPU. Builder registers stages in discovery order, and each
 * expression leaf reads values[stage], so sample must fill that array in the same order. Stages
 * with equal cell sizes share one lattice Geometry within a call. The instance owns an
 * OpenCLDensitySampler that close releases.
 */
package net.syralia.roadweaver.terrain.opencl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.generator.ConstantFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.SimpleDensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BlendDensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.CacheFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.ClampFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.RangeChoiceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;
import net.syralia.roadweaver.terrain.accurate.AccurateHeightSample;

/**
 * 插值阶段的输入在 OpenCL 设备上按格点采样；格点插值和最终密度表达式在 CPU 上计算。
 */
final class OpenCLInterpolatedDensitySampler implements AutoCloseable {
    /**
     * The position of each stage is its index in values and the stage index passed to sampleTimed,
     * so this order must match the indices baked into the compiled expressions.
     */
    private final List<InterpolatedFunction> stages;
    private final Expression root;
    private final OpenCLDensitySampler sampler;

    private OpenCLInterpolatedDensitySampler(RandomState state, List<InterpolatedFunction> stages,
                                             Expression root) {
        this.stages = List.copyOf(stages);
        this.root = root;
        // Inputs are compiled in stage order, so input i belongs to stage i.
        List<DensityFunction> inputs = stages.stream().map(InterpolatedFunction::input).toList();
        this.sampler = new OpenCLDensitySampler(
            new DensityGraphCompiler(state).compile(inputs),
            inputs.size()
        );
    }

    /**
     * Returns null when any node in the tree is unsupported or when the tree has no interpolated
     * stage, since there would be nothing to run on the device.
     */
    static OpenCLInterpolatedDensitySampler tryCompile(RandomState state, DensityFunction function) {
        Builder builder = new Builder();
        Expression root;
        try {
            root = builder.expression(function);
        } catch (UnsupportedOperationException unsupported) {
            return null;
        }
        return builder.stages.isEmpty()
            ? null
            : new OpenCLInterpolatedDensitySampler(state, builder.stages, root);
    }

    OpenCLDensitySampler.Batch sample(OpenCLRuntime runtime, List<BlockPos> columns,
                                      NoiseSettings noise) {
        // The lattice layout depends only on the columns and the cell size, so stages that share a
        // size reuse one Geometry instead of rebuilding it.
        Map<CellSize, Geometry> geometries = new HashMap<>();
        float[][] values = new float[stages.size()][];
        long kernelNanos = 0L;
        for (int i = 0; i < stages.size(); i++) {
            InterpolatedFunction stage = stages.get(i);
            CellSize size = new CellSize(stage.cellSizeXz(), stage.cellSizeY());
            Geometry geometry = geometries.computeIfAbsent(size, key -> Geometry.create(columns, noise, key));
            OpenCLDensitySampler.Batch batch = sampler.sampleTimed(runtime, geometry.xyz(),
                OpenCLSubmissionPriority.ACCURATE, i);
            kernelNanos += batch.kernelNanos();
            values[i] = geometry.interpolate(batch.values(), columns, noise, size);
        }
        // multiplyExact throws ArithmeticException on overflow instead of allocating a wrongly
        // sized array. The layout is column-major: index c * height + (y - minY), the same layout
        // that interpolate produces.
        float[] density = new float[Math.multiplyExact(columns.size(), noise.height())];
        for (int i = 0; i < density.length; i++) {
            // Shared subtrees resolve to one Expression object but are still evaluated once per
            // reference at each index.
            density[i] = root.sample(values, i);
        }
        // The reported kernel time is the sum over all stage submissions.
        return new OpenCLDensitySampler.Batch(density, kernelNanos);
    }

    @Override
    public void close() {
        sampler.close();
    }

    private interface Expression {
        float sample(float[][] values, int index);
    }

    private static final class Builder {
        private final List<InterpolatedFunction> stages = new ArrayList<>();
        /**
         * Keyed by identity, so a node reached along several paths compiles once, and an
         * InterpolatedFunction instance reached twice registers only one stage.
         */
        private final IdentityHashMap<DensityFunction, Expression> expressions = new IdentityHashMap<>();

        private Expression expression(DensityFunction function) {
            Expression cached = expressions.get(function);
            if (cached != null) {
                return cached;
            }
            Expression result = compile(function);
            expressions.put(function, result);
            return result;
        }

        private Expression compile(DensityFunction function) {
            // Holder, cache and blend wrappers are transparent here and compile to their inner
            // function.
            if (function instanceof DensityFunctions.HolderHolder holder) {
                return expression(holder.function().value());
            }
            if (function instanceof CacheFunction cache) {
                return expression(cache.input());
            }
            if (function instanceof BlendDensityFunction blend) {
                return expression(blend.input());
            }
            if (function instanceof ConstantFunction constant) {
                return (values, index) -> constant.value();
            }
            if (function instanceof SimpleDensityFunction simple) {
                // BLEND_ALPHA evaluates to 1 and every other SimpleDensityFunction evaluates to 0.
                float value = simple == SimpleDensityFunction.BLEND_ALPHA ? 1f : 0f;
                return (values, index) -> value;
            }
            if (function instanceof InterpolatedFunction interpolated) {
                // The index is taken before add, so it equals the stage's position in the list.
                // The stage input is not compiled here because it runs on the device.
                int stage = stages.size();
                stages.add(interpolated);
                return (values, index) -> values[stage][index];
            }
            if (function instanceof BinaryFunction binary) {
                Expression left = expression(binary.left());
                Expression right = expression(binary.right());
                // Any other operation type throws, and tryCompile then rejects the whole tree.
                return switch (binary.type()) {
                    case ADD -> (values, index) -> left.sample(values, index) + right.sample(values, index);
                    case SUB -> (values, index) -> left.sample(values, index) - right.sample(values, index);
                    case MUL -> (values, index) -> left.sample(values, index) * right.sample(values, index);
                    case DIV -> (values, index) -> left.sample(values, index) / right.sample(values, index);
                    case MIN -> (values, index) -> Math.min(left.sample(values, index), right.sample(values, index));
                    case MAX -> (values, index) -> Math.max(left.sample(values, index), right.sample(values, index));
                    default -> throw new UnsupportedOperationException("Residual binary " + binary.type());
                };
            }
            if (function instanceof UnaryFunction unary) {
                Expression input = expression(unary.input());
                return switch (unary.type()) {
                    case ABS -> (values, index) -> Math.abs(input.sample(values, index));
                    case NEGATE -> (values, index) -> -input.sample(values, index);
                    case SQUARE -> (values, index) -> { float a = input.sample(values, index); return a * a; };
                    case CUBE -> (values, index) -> { float a = input.sample(values, index); return a * a * a; };
                    case SQUEEZE -> (values, index) -> {
                        // The input is clamped to [-1, 1] before a / 2 - a³ / 24; for example, a =
                        // 1 gives 0.5 - 0.041667 = 0.458333.
                        float a = Mth.clamp(input.sample(values, index), -1f, 1f);
                        return a / 2f - a * a * a / 24f;
                    };
                    default -> throw new UnsupportedOperationException("Residual unary " + unary.type());
                };
            }
            if (function instanceof ClampFunction clamp) {
                Expression input = expression(clamp.input());
                return (values, index) -> Mth.clamp(input.sample(values, index), clamp.min(), clamp.max());
            }
            if (function instanceof RangeChoiceFunction range) {
                Expression input = expression(range.input());
                Expression in = expression(range.whenInRange());
                Expression out = expression(range.whenOutOfRange());
                return (values, index) -> {
                    float a = input.sample(values, index);
                    // The range is half-open [min, max). Both branches were compiled in advance,
                    // but only the chosen one is evaluated.
                    return (a >= range.minInclusive() && a < range.maxExclusive() ? in : out)
                        .sample(values, index);
                };
            }
            throw new UnsupportedOperationException("Residual density " + function.getClass().getName());
        }
    }

    /**
     * The width is used for both x and z.
     */
    private record CellSize(int width, int height) {
    }

    /**
     * xyz holds x, y, z triples for each lattice point. corners holds four lattice point indices
     * per column. rows is the number of lattice rows per point, starting at minY.
     */
    private record Geometry(int[] xyz, int[] corners, int minY, int rows) {
        private static Geometry create(List<BlockPos> columns, NoiseSettings noise, CellSize size) {
            // Insertion order equals the assigned index, so the iteration below writes each point
            // at its own index. Columns in the same cell share their corners.
            Map<Long, Integer> points = new LinkedHashMap<>();
            int[] corners = new int[columns.size() * 4];
            for (int c = 0; c < columns.size(); c++) {
                BlockPos p = columns.get(c);
                // This snaps the column to its cell origin, also for negative values: x = -3 with
                // width 4 gives floorDiv -1, so the origin is -4.
                int x = Math.floorDiv(p.getX(), size.width()) * size.width();
                int z = Math.floorDiv(p.getZ(), size.width()) * size.width();
                // Corner order is 0 = (x, z), 1 = (x + w, z), 2 = (x, z + w), 3 = (x + w, z + w);
                // interpolate relies on this order.
                for (int corner = 0; corner < 4; corner++) {
                    long key = AccurateHeightSample.key(
                        x + (corner % 2) * size.width(), z + (corner / 2) * size.width());
                    Integer index = points.get(key);
                    if (index == null) {
                        index = points.size();
                        points.put(key, index);
                    }
                    corners[c * 4 + corner] = index;
                }
            }
            int minCellY = Math.floorDiv(noise.minY(), size.height());
            // The + 1 adds the upper lattice row of the topmost cell. For example, minY -64,
            // height 384 and cell height 8 give minCellY -8 and maxCellY 39 + 1 = 40, so there are
            // 49 rows covering 48 cells.
            int maxCellY = Math.floorDiv(noise.minY() + noise.height() - 1, size.height()) + 1;
            int rows = maxCellY - minCellY + 1;
            int minY = minCellY * size.height();
            int[] xyz = new int[Math.multiplyExact(Math.multiplyExact(points.size(), rows), 3)];
            for (Map.Entry<Long, Integer> point : points.entrySet()) {
                // The key is decoded as x in the upper 32 bits and z in the lower 32 bits.
                int x = (int) (point.getKey() >> 32);
                int z = (int) (long) point.getKey();
                for (int row = 0; row < rows; row++) {
                    // The layout is point-major: (point * rows + row) * 3. The device output must
                    // follow the same order, one value per point and row.
                    int i = (point.getValue() * rows + row) * 3;
                    xyz[i] = x;
                    xyz[i + 1] = minY + row * size.height();
                    xyz[i + 2] = z;
                }
            }
            return new Geometry(xyz, corners, minY, rows);
        }

        private float[] interpolate(float[] lattice, List<BlockPos> columns, NoiseSettings noise,
                                    CellSize size) {
            float[] result = new float[columns.size() * noise.height()];
            float widthInv = 1f / size.width();
            float heightInv = 1f / size.height();
            for (int c = 0; c < columns.size(); c++) {
                BlockPos p = columns.get(c);
                // This is the fractional position inside the cell, in [0, 1); for example, x = -3
                // with width 4 gives floorMod 1, which becomes 0.25.
                float x = Math.floorMod(p.getX(), size.width()) * widthInv;
                float z = Math.floorMod(p.getZ(), size.width()) * widthInv;
                // These are the base offsets into the lattice for corners 0 through 3.
                int a = corners[c * 4] * rows;
                int b = corners[c * 4 + 1] * rows;
                int d = corners[c * 4 + 2] * rows;
                int e = corners[c * 4 + 3] * rows;
                for (int row = 0; row < rows - 1; row++) {
                    // Values are blended along z between corners 0 and 2 and between corners 1 and
                    // 3, then along x, at both the bottom and the top row of the cell.
                    float low = Mth.lerp(x, Mth.lerp(z, lattice[a + row], lattice[d + row]),
                        Mth.lerp(z, lattice[b + row], lattice[e + row]));
                    float high = Mth.lerp(x, Mth.lerp(z, lattice[a + row + 1], lattice[d + row + 1]),
                        Mth.lerp(z, lattice[b + row + 1], lattice[e + row + 1]));
                    int cellY = minY + row * size.height();
                    // The cell span is clipped to the world height, so partial cells at either end
                    // fill only the blocks that exist.
                    int fromY = Math.max(noise.minY(), cellY);
                    int toY = Math.min(noise.minY() + noise.height(), cellY + size.height());
                    // Values are linear in y within a cell; for example, low 0 and high 1 with
                    // cell height 8 give a step of 0.125, so the block at cellY + 3 gets 0.375.
                    float step = (high - low) * heightInv;
                    // This starts partway into the cell when the cell begins below noise.minY.
                    float value = low + step * (fromY - cellY);
                    int index = c * noise.height() + fromY - noise.minY();
                    for (int y = fromY; y < toY; y++) {
                        result[index++] = value;
                        value += step;
                    }
                }
            }
            return result;
        }
    }
}
