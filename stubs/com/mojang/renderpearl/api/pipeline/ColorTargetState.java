// Stand-in for the renderer's ColorTargetState: how a pipeline writes colour; null blending replaces it.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
