// Stand-in for the renderer's VertexFormat: the named attributes of one vertex or instance.
package com.mojang.renderpearl.api.vertex;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.renderpearl.api.GpuFormat;

public record VertexFormat(int stepRate, Map<String, GpuFormat> attributes) {
    public static Builder builder(int stepRate) {
        return new Builder(stepRate);
    }

    public static final class Builder {
        private final int stepRate;
        private final Map<String, GpuFormat> attributes = new LinkedHashMap<>();

        private Builder(int stepRate) {
            this.stepRate = stepRate;
        }

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.put(name, format);
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(stepRate, Map.copyOf(attributes));
        }
    }
}
