// Stand-in for Minecraft's BindGroupLayouts: the layouts the game's own shaders share.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

public final class BindGroupLayouts {
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = BindGroupLayout.builder()
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER).build();

    private BindGroupLayouts() {
    }
}
