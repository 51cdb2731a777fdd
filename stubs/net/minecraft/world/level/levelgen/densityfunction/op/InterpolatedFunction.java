// Stand-in for Minecraft's interpolated operation: samples its input at cell corners and blends them trilinearly.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Mth;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

public record InterpolatedFunction(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) { return new Sampler(context.compile(input), cellSizeXz, cellSizeY); }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input);
        return i == input ? this : new InterpolatedFunction(i, cellSizeXz, cellSizeY);
    }

    @Override
    public Interval range() { return input.range().widen(); }

    @Override
    public int domainAxes() { return input.domainAxes(); }

    private static float lerp(float t, boolean inside, float near, float far) { return inside ? Mth.lerp(t, near, far) : near; }

    public record Sampler(DensitySampler input, int width, int height) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            // This stub always blends from cell corners, using the cell sizes stored in the
            // record. In Minecraft, the interpolated marker returns its input at the exact point
            // unless NoiseChunk swaps it for an interpolator, whose cell sizes come from the noise
            // settings.
            int dx = Math.floorMod(x, width), dy = Math.floorMod(y, height), dz = Math.floorMod(z, width);
            int x0 = x - dx, y0 = y - dy, z0 = z - dz, x1 = x0 + width, y1 = y0 + height, z1 = z0 + width;
            boolean ix = dx != 0, iy = dy != 0, iz = dz != 0;
            float a = (float) dx / (float) width, b = (float) dy / (float) height, c = (float) dz / (float) width;
            float v000 = input.sampleValue(context, x0, y0, z0);
            float v100 = ix ? input.sampleValue(context, x1, y0, z0) : 0.0F;
            float v010 = iy ? input.sampleValue(context, x0, y1, z0) : 0.0F;
            float v110 = ix && iy ? input.sampleValue(context, x1, y1, z0) : 0.0F;
            float v001 = iz ? input.sampleValue(context, x0, y0, z1) : 0.0F;
            float v101 = ix && iz ? input.sampleValue(context, x1, y0, z1) : 0.0F;
            float v011 = iy && iz ? input.sampleValue(context, x0, y1, z1) : 0.0F;
            float v111 = ix && iy && iz ? input.sampleValue(context, x1, y1, z1) : 0.0F;
            return lerp(c, iz, lerp(b, iy, lerp(a, ix, v000, v100), lerp(a, ix, v010, v110)),
                    lerp(b, iy, lerp(a, ix, v001, v101), lerp(a, ix, v011, v111)));
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
            if (volume.size() == 0) return;
            int cx = volume.minBlockX() - Math.floorMod(volume.minBlockX(), width);
            int cy = volume.minBlockY() - Math.floorMod(volume.minBlockY(), height);
            int cz = volume.minBlockZ() - Math.floorMod(volume.minBlockZ(), width);
            int nx = (volume.maxBlockX() - cx) / width + 2, ny = (volume.maxBlockY() - cy) / height + 2, nz = (volume.maxBlockZ() - cz) / width + 2;
            if ((long) nx * ny * nz > 4L * volume.size() + 64) {
                DensitySampler.super.sampleVolume(context, output, volume);
                return;
            }
            DensityVolume corners = new DensityVolume(nx, ny, nz, cx, cy, cz, width, height, width);
            try (ScopedDensityBuffer v = context.acquireBuffer(corners)) {
                input.sampleVolume(context, v, corners);
                for (int z = 0; z < volume.sizeZ(); z++) {
                    int bz = volume.blockZ(z), dz = Math.floorMod(bz, width), kz = (bz - dz - cz) / width;
                    float c = (float) dz / (float) width;
                    for (int x = 0; x < volume.sizeX(); x++) {
                        int bx = volume.blockX(x), dx = Math.floorMod(bx, width), kx = (bx - dx - cx) / width;
                        float a = (float) dx / (float) width;
                        for (int y = 0; y < volume.sizeY(); y++) {
                            int by = volume.blockY(y), dy = Math.floorMod(by, height), ky = (by - dy - cy) / height;
                            float b = (float) dy / (float) height;
                            boolean ix = dx != 0, iy = dy != 0, iz = dz != 0;
                            int i000 = corners.indexUnchecked(kx, ky, kz), sx = ny, sz = nx * ny;
                            float value = lerp(c, iz,
                                    lerp(b, iy, lerp(a, ix, v.get(i000), v.get(i000 + sx)), lerp(a, ix, v.get(i000 + 1), v.get(i000 + sx + 1))),
                                    lerp(b, iy, lerp(a, ix, v.get(i000 + sz), v.get(i000 + sz + sx)), lerp(a, ix, v.get(i000 + sz + 1), v.get(i000 + sz + sx + 1))));
                            output.set(volume.indexUnchecked(x, y, z), value);
                        }
                    }
                }
            }
        }
    }
}
