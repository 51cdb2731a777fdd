// Stand-in for Minecraft's End-islands density function: outer islands placed by a seeded simplex noise, as the OpenCL kernel computes them.
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

public record EndIslandFunction() implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        return new Sampler(context.seeded("end_islands", SimplexNoise::new));
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }

    @Override
    public Interval range() { return Interval.of(-0.84375F, 0.5625F); }

    @Override
    public int domainAxes() { return X | Z; }

    /** Each island is centred on an even cell of 8 blocks; islands within 64 cells of the origin are left out. */
    public record Sampler(SimplexNoise islandNoise) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            int sx = x / 8, sz = z / 8, cx = sx / 2, cz = sz / 2, subX = sx % 2, subZ = sz % 2;
            float best = -100.0F;
            for (int dx = -12; dx <= 12; dx++) {
                for (int dz = -12; dz <= 12; dz++) {
                    long xx = (long) cx + dx, zz = (long) cz + dz;
                    if (xx * xx + zz * zz <= 4096L || islandNoise.getValue(xx, zz) >= -0.9F) continue;
                    float size = (Math.abs((float) xx) * 3439.0F + Math.abs((float) zz) * 147.0F) % 13.0F + 9.0F;
                    float a = (float) (subX - dx * 2), b = (float) (subZ - dz * 2);
                    best = Math.max(best, Math.min(Math.max(100.0F - (float) Math.sqrt(a * a + b * b) * size, -100.0F), 80.0F));
                }
            }
            return (best - 8.0F) / 128.0F;
        }
    }
}
