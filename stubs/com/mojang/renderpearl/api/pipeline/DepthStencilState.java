// Stand-in for the renderer's DepthStencilState; the stand-in keeps neither setting.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState() {
    public DepthStencilState(CompareOp depthTest, boolean writeDepth) {
        this();
    }
}
