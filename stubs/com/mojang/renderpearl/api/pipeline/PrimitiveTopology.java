// Stand-in for the renderer's PrimitiveTopology.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLE_STRIP, TRIANGLES
}
