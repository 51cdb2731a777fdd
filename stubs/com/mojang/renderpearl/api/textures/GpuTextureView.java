// Stand-in for the renderer's GpuTextureView: names a texture of a render target; it holds no pixels.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(String label, int width, int height) {
}
