// Stand-in for Minecraft's cache operation: memoizes a horizontal-only input per column in the sampling context.
package net.minecraft.world.level.levelgen.densityfunction.op;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record CacheFunction(DensityFunction input) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler sampler = context.compile(input);
        int axes = input.domainAxes();
        // Caching is skipped where the input reads Y or no axis, and every column is kept in a
        // map. In Minecraft, NoiseChunk's cache_2d keeps only the last column and reuses it
        // whatever Y the input reads.
        return axes != 0 && (axes & Y) == 0 ? new ColumnSampler(sampler) : sampler;
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input);
        return i == input ? this : new CacheFunction(i);
    }

    @Override
    public Interval range() { return input.range(); }

    @Override
    public int domainAxes() { return input.domainAxes(); }

    private record ColumnSampler(DensitySampler input) implements DensitySampler {
        @Override
        public float sampleValue(SamplerContext context, int x, int y, int z) {
            Long2FloatOpenHashMap cache = context.columnCache(this);
            if (cache == null) return input.sampleValue(context, x, y, z);
            long key = (long) x << 32 | z & 0xFFFFFFFFL;
            if (cache.containsKey(key)) return cache.get(key);
            float value = input.sampleValue(context, x, y, z);
            cache.put(key, value);
            return value;
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
            for (int z = 0; z < volume.sizeZ(); z++) {
                for (int x = 0; x < volume.sizeX(); x++) {
                    float value = sampleValue(context, volume.blockX(x), volume.minBlockY(), volume.blockZ(z));
                    output.setRange(volume.indexUnchecked(x, 0, z), volume.sizeY(), value);
                }
            }
        }
    }
}
