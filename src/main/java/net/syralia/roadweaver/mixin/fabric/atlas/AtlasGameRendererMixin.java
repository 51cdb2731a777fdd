/*
 * Changes the `renderLevel` argument of `GameRenderer.extract` so the world is not drawn behind
 * the atlas screen while it is open in the overworld.
 */
package net.syralia.roadweaver.mixin.fabric.atlas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.level.Level;
import net.syralia.roadweaver.client.atlas.AtlasScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GameRenderer.class)
abstract class AtlasGameRendererMixin {

    @Shadow @Final private Minecraft minecraft;

    @ModifyVariable(method = "extract(Lnet/minecraft/client/DeltaTracker;Z)V", at = @At("HEAD"), argsOnly = true)
    private boolean roadweaver$renderLevelBehindScreen(boolean renderLevel) {
        // A false input always stays false. A true input becomes false only when all of these
        // hold: the screen is an `AtlasScreen`, no overlay is shown, a level is loaded and that
        // level is the overworld. The dimension test is a reference compare on the resource key.
        return renderLevel && (!(minecraft.gui.screen() instanceof AtlasScreen)
                || minecraft.gui.overlay() != null
                || minecraft.level == null
                || minecraft.level.dimension() != Level.OVERWORLD);
    }
}
