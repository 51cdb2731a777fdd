/*
 * Bounds a lerp between two noise stacks without sampling every octave. Each stack keeps only its
 * five highest-weight layers out of sixteen, and the maximum contribution of the skipped layers,
 * plus a rounding margin, becomes its error. create accepts only a lerp of two noise-function
 * samplers over layered smeared Perlin noise. A Tile bound to one DensityVolume caches per-cell
 * minima and maxima, so overlapping interval queries reuse earlier samples.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.Arrays;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.LerpFunction;
import net.minecraft.world.level.levelgen.synth.NoiseStack;
import net.minecraft.world.level.levelgen.synth.SmearedPerlinNoise;

/** 按块估算两个噪声栈高权重层的取值区间，省略的低权重层计入误差。 */
record SeedPartialBlend(Stack lower, Stack upper) {

    private static final int LAYERS = 16;
    private static final int SAMPLED_LAYERS = 5;
    /**
     * Layer 11, the first sampled layer, starts at coordinate scale 2^-11 and weight 2^-5. Each
     * later layer halves the coordinates and doubles the weight, so layer 15 has weight 1/2,
     * matching weight(index).
     */
    private static final double FIRST_FREQUENCY = Math.scalb(1.0, -LAYERS + SAMPLED_LAYERS);
    private static final float FIRST_WEIGHT = Math.scalb(1.0F, -SAMPLED_LAYERS);

    static SeedPartialBlend create(DensitySampler sampler) {
        if (!(sampler instanceof LerpFunction.Sampler lerp)
                || !(lerp.first() instanceof NoiseFunction.Sampler firstFunction)
                || !(lerp.second() instanceof NoiseFunction.Sampler secondFunction)) {
            return null;
        }
        var first = Stack.create(firstFunction);
        var second = Stack.create(secondFunction);
        return first == null || second == null ? null : new SeedPartialBlend(first, second);
    }

    Tile bind(DensityVolume grid) {
        return new Tile(grid);
    }

    record Stack(double xzScale, double yScale, SmearedPerlinNoise[] layers, float error) {

        static Stack create(NoiseFunction.Sampler sampler) {
            if (!(sampler.noise() instanceof NoiseStack noise)) return null;
            var sampled = new SmearedPerlinNoise[SAMPLED_LAYERS];
            double omitted = 0.0;
            double range = 0.0;
            try {
                for (int index = 0; index < LAYERS; index++) {
                    // A layer that is not smeared Perlin noise rejects the whole stack, and a
                    // stack with fewer than 16 layers is rejected through the index exception.
                    if (!(noise.getLayer(index) instanceof SmearedPerlinNoise layer)) return null;
                    // A layer adds at most its range maximum times 2^(index-16). Layers 0 to 10
                    // are summed into the omitted bound, and layers 11 to 15 are stored in order.
                    double contribution = (double) layer.range().max() * weight(index);
                    range += contribution;
                    if (index < LAYERS - SAMPLED_LAYERS) omitted += contribution;
                    else sampled[index - LAYERS + SAMPLED_LAYERS] = layer;
                }
            } catch (IndexOutOfBoundsException unsupported) {
                return null;
            }
            // Rounds the omitted bound up and adds 64 ulps of the full range as a margin for float
            // accumulation in sample.
            float error = Math.nextUp((float) omitted) + 64.0F * Math.ulp((float) range);
            return new Stack(sampler.xzScale(), sampler.yScale(), sampled, error);
        }

        float sample(int blockX, int blockY, int blockZ) {
            double x = blockX * xzScale * FIRST_FREQUENCY;
            double y = blockY * yScale * FIRST_FREQUENCY;
            double z = blockZ * xzScale * FIRST_FREQUENCY;
            float value = 0.0F;
            float weight = FIRST_WEIGHT;
            for (var layer : layers) {
                value += layer.get(x, y, z) * weight;
                x *= 0.5;
                y *= 0.5;
                z *= 0.5;
                weight *= 2.0F;
            }
            return value;
        }

        private static float weight(int index) {
            return Math.scalb(1.0F, index - LAYERS);
        }
    }

    final class Tile {

        private final DensityVolume grid;
        private final float[][] minima;
        private final float[][] maxima;

        Tile(DensityVolume grid) {
            this.grid = grid;
            // Row arrays are allocated on first use, and NaN marks cells that have not been
            // sampled yet.
            minima = new float[grid.sizeY()][];
            maxima = new float[grid.sizeY()][];
        }

        Interval interval(int fromX, int toX, int fromZ, int toZ, int row) {
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            // Each query covers grid rows row and row+1, so row must stay below sizeY - 1. The x
            // and z bounds are inclusive.
            for (int y = row; y <= row + 1; y++) {
                var low = this.minima[y];
                var high = this.maxima[y];
                if (low == null) {
                    low = new float[this.grid.sizeX() * this.grid.sizeZ()];
                    Arrays.fill(low, Float.NaN);
                    this.minima[y] = low;
                    high = new float[low.length];
                    this.maxima[y] = high;
                }
                for (int z = fromZ; z <= toZ; z++) {
                    for (int x = fromX; x <= toX; x++) {
                        int index = z * this.grid.sizeX() + x;
                        if (Float.isNaN(low[index])) {
                            int blockX = this.grid.blockX(x);
                            int blockY = this.grid.blockY(y);
                            int blockZ = this.grid.blockZ(z);
                            float first = SeedPartialBlend.this.lower.sample(blockX, blockY, blockZ);
                            float second = SeedPartialBlend.this.upper.sample(blockX, blockY, blockZ);
                            // The cell bound is the union of both stacks' error bands, widened by
                            // one ulp on each side, so any value between the two estimates lies
                            // inside it.
                            low[index] = Math.nextDown(Math.min(
                                    first - SeedPartialBlend.this.lower.error(),
                                    second - SeedPartialBlend.this.upper.error()));
                            high[index] = Math.nextUp(Math.max(
                                    first + SeedPartialBlend.this.lower.error(),
                                    second + SeedPartialBlend.this.upper.error()));
                        }
                        min = Math.min(min, low[index]);
                        max = Math.max(max, high[index]);
                    }
                }
            }
            // An empty x or z range leaves the infinities unchanged, and a NaN sample turns min or
            // max into NaN; both cases return NaI.
            return Float.isFinite(min) && Float.isFinite(max) ? Interval.of(min, max) : Interval.NaI;
        }
    }
}
