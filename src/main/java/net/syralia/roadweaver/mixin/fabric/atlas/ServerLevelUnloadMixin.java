/*
 * Forwards each chunk unload on a server level to `AtlasWorld` before the level's own unload code
 * runs.
 */
package net.syralia.roadweaver.mixin.fabric.atlas;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.syralia.roadweaver.map.atlas.AtlasWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
abstract class ServerLevelUnloadMixin {

    @Inject(method = "unload", at = @At("HEAD"))
    private void roadweaver$unload(LevelChunk chunk, CallbackInfo ci) {
        // At HEAD the chunk has not yet been processed by vanilla unload logic, so `AtlasWorld`
        // sees it in its loaded state.
        AtlasWorld.unload((ServerLevel) (Object) this, chunk);
    }
}
