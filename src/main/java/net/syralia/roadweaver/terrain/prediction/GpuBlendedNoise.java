/*
 * Wraps a blended-noise function so its sampler is bound under the SAMPLES context key, with the
 * wrapped noise's own compiled sampler passed alongside. Range and axes come straight from the
 * input, so DensityCeiling classifies it like the noise it wraps. Lookup is a sampler over a
 * precomputed grid that answers grid points from its array and sends every other point to its CPU
 * sampler.
 */
package net.syralia.roadweaver.terrain.prediction;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Interval;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.levelgen.densityfunction.ContextBoundSampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

/**
 * Binds precomputed BlendedNoise samples for the current tile and delegates the rest to CPU.
 * Outside-domain queries use the same vanilla sampler on the CPU.
 *
 * 使用 BlendedNoise 的预计算样本；其余路径仍由同一 vanilla CPU 采样器处理。
 */
record GpuBlendedNoise(BlendedNoise input) implements DensityFunction {

    static final ContextKey<DensitySampler> SAMPLES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("roadweaver", "seed_blended_noise")
    );

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return new ContextBoundSampler(SAMPLES, this.input.compileSampler(context));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        // Returning itself means rewrite rules never reach or replace the wrapped noise.
        return this;
    }

    @Override
    public Interval range() {
        return this.input.range();
    }

    @Override
    public int domainAxes() {
        return this.input.domainAxes();
    }

    @Override
    public MapCodec<? extends DensityFunction> codec() {
        // With no codec, this function can only be built in code and cannot be serialized.
        throw new UnsupportedOperationException("Seed blended noise");
    }

    record Lookup(DensityVolume geometry, float[] values, DensitySampler cpu) implements DensitySampler {

        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            int dx = x - this.geometry.minBlockX();
            int dy = y - this.geometry.minBlockY();
            int dz = z - this.geometry.minBlockZ();
            int width = this.geometry.stepBlockX();
            int height = this.geometry.stepBlockY();
            // The lower checks use offsets and the upper ones absolute coordinates, and a point
            // must also sit on the grid step. Example: min X 0, step 4: x = 8 reads column 2,
            // while x = 9 goes to the CPU sampler.
            if (dx < 0 || x > this.geometry.maxBlockX()
                    || dy < 0 || y > this.geometry.maxBlockY()
                    || dz < 0 || z > this.geometry.maxBlockZ()
                    || dx % width != 0 || dz % width != 0 || dy % height != 0) {
                return this.cpu.sampleValue(context, x, y, z);
            }

            return this.values[this.geometry.indexUnchecked(dx / width, dy / height, dz / width)];
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
            // Each point goes through sampleValue on its own, so a volume whose points miss the
            // grid is filled by the CPU path one point at a time.
            for (int z = 0; z < volume.sizeZ(); z++) {
                for (int x = 0; x < volume.sizeX(); x++) {
                    for (int y = 0; y < volume.sizeY(); y++) {
                    output.set(
                            volume.indexUnchecked(x, y, z),
                            this.sampleValue(context, volume.blockX(x), volume.blockY(y), volume.blockZ(z))
                    );
                    }
                }
            }
        }
    }
}
