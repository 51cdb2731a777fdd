// Stand-in for the renderer's BindGroupLayout: the named uniforms a pipeline binds; the stand-in keeps none.
package com.mojang.renderpearl.api.pipeline;

public record BindGroupLayout() {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder withUniform(String name, UniformType type) {
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout();
        }
    }
}
