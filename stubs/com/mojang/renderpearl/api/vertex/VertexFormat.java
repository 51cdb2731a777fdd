// Stand-in for the renderer's VertexFormat: the named attributes of one vertex or instance; the stand-in keeps none.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

public record VertexFormat() {
    public static Builder builder(int stepRate) {
        return new Builder();
    }

    public static final class Builder {
        public Builder addAttribute(String name, GpuFormat format) {
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat();
        }
    }
}
