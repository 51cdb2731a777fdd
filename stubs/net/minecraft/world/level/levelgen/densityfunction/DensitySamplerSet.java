// Stand-in for Minecraft's DensitySamplerSet: density functions bound to one sampling context.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySamplerSet {
    DensitySampler.Bound get(DensityFunction function);
}
