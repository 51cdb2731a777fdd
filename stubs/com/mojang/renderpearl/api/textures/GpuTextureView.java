// Stand-in for the renderer's GpuTextureView: a texture of a render target; it holds no pixels.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView() {
}
