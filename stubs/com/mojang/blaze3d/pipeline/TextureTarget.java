// Stand-in for blaze3d's TextureTarget: an offscreen colour and depth target of a size; it holds no pixels.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class TextureTarget {
    public int width;
    public int height;
    private GpuTextureView color;
    private GpuTextureView depth;

    /**
     * The label and both formats are dropped; the views hold no storage, unlike the real target's
     * GPU textures.
     */
    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        color = new GpuTextureView();
        depth = new GpuTextureView();
    }

    public GpuTextureView getColorTextureView() {
        return color;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }

    public void destroyBuffers() {
        color = null;
        depth = null;
    }
}
