// Stand-in for the renderer's UniformType.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER, COMBINED_IMAGE_SAMPLER
}
