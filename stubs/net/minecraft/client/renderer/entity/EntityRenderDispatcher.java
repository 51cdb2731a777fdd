// Stand-in for Minecraft's EntityRenderDispatcher: extracts an entity's render state and submits it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class EntityRenderDispatcher {
    /** Players get an avatar state with a name tag and a shadow; the position is interpolated by the tick fraction. */
    public EntityRenderState extractEntity(Entity entity, float partial) {
        EntityRenderState state;
        if (entity instanceof LocalPlayer player) {
            AvatarRenderState avatar = new AvatarRenderState();
            avatar.nameTag = Component.literal(player.getName());
            avatar.shadowPieces.add(player.blockPosition());
            state = avatar;
            state.x = Mth.lerp(partial, player.xOld, player.getX());
            state.y = Mth.lerp(partial, player.yOld, player.getY());
            state.z = Mth.lerp(partial, player.zOld, player.getZ());
        } else {
            // Other entities keep their current position in this stub, while Minecraft
            // interpolates every entity from its old position by the tick fraction.
            state = new EntityRenderState();
            state.x = entity.getX();
            state.y = entity.getY();
            state.z = entity.getZ();
        }
        return state;
    }

    /**
     * The camera, offset and pose go unused here; Minecraft draws the state at that offset.
     */
    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
                       PoseStack pose, SubmitNodeStorage storage) {
        storage.submitted.add(state);
    }
}
