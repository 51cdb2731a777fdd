// Stand-in for the renderer's GpuSampler.
package com.mojang.renderpearl.api.textures;

public record GpuSampler() {
}
