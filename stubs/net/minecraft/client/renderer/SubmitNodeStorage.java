// Stand-in for Minecraft's SubmitNodeStorage: the entity render states submitted for the next frame.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class SubmitNodeStorage {
    public final List<EntityRenderState> submitted = new ArrayList<>();
}
