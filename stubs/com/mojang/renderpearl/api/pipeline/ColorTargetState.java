// Stand-in for the renderer's ColorTargetState: how a pipeline writes colour; the stand-in keeps no blending.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState() {
    public static final ColorTargetState DEFAULT = new ColorTargetState();

    public ColorTargetState(BlendFunction blend) {
        this();
    }
}
