/*
 * Reports each block change seen by a server chunk cache to `AtlasWorld`, together with the level
 * that owns that cache.
 */
package net.syralia.roadweaver.mixin.fabric.atlas;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.map.atlas.AtlasWorld;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerChunkCache.class)
abstract class ServerChunkCacheMixin {

    @Shadow @Final private ServerLevel level;

    @Inject(method = "blockChanged", at = @At("RETURN"))
    private void roadweaver$changed(BlockPos pos, CallbackInfo ci) {
        // Uses the shadowed final `level` field, so the change is attributed to the cache's own
        // level. It fires at every return of `blockChanged`, including early ones.
        AtlasWorld.changed(level, pos);
    }
}
