// Stand-in for the renderer's GpuFormat: the texel and vertex attribute formats in use.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM, D32_FLOAT, RGB32_FLOAT, R32_UINT
}
