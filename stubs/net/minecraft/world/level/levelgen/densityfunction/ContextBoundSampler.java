// Stand-in for Minecraft's ContextBoundSampler: uses the sampler held in a context field, else a fallback.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.util.context.ContextKey;

public record ContextBoundSampler(ContextKey<DensitySampler> key, DensitySampler fallback) implements DensitySampler {
    private DensitySampler pick(SamplerContext context) {
        DensitySampler field = context.getField(key);
        return field != null ? field : fallback;
    }

    @Override
    public float sampleValue(SamplerContext context, int x, int y, int z) { return pick(context).sampleValue(context, x, y, z); }

    @Override
    public void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume) {
        pick(context).sampleVolume(context, output, volume);
    }
}
