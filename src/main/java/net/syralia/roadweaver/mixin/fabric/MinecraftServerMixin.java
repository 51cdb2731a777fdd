/*
 * Runs the mod's initial spawn planning around the server's own spawn setup.
 * `InitialSpawnPlanning.beforeSpawnSearch` gets the level and its level data before any of
 * `setInitialSpawn` runs. `afterSpawnSearch` gets the level once that method returns. Separately,
 * `beforePrepareLevels` receives the server itself before `prepareLevels` begins.
 */
package net.syralia.roadweaver.mixin.fabric;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.storage.ServerLevelData;
import net.syralia.roadweaver.generation.InitialSpawnPlanning;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    @Inject(method = "setInitialSpawn", at = @At("HEAD"))
    private static void roadweaver$planBeforeSpawnSearch(ServerLevel level, ServerLevelData levelData,
                                                         boolean bonusChest, boolean debug,
                                                         LevelLoadListener loadListener, CallbackInfo ci) {
        // HEAD injection, so this runs before any vanilla spawn-search code in the method body.
        InitialSpawnPlanning.beforeSpawnSearch(level, levelData);
    }

    @Inject(method = "setInitialSpawn", at = @At("RETURN"))
    private static void roadweaver$placeCabinAfterSpawnSearch(ServerLevel level, ServerLevelData levelData,
                                                              boolean bonusChest, boolean debug,
                                                              LevelLoadListener loadListener, CallbackInfo ci) {
        // A RETURN injection fires at every return point of `setInitialSpawn`, so this also runs
        // when the method leaves early. It does not run if the method throws.
        InitialSpawnPlanning.afterSpawnSearch(level);
    }

    @Inject(method = "prepareLevels", at = @At("HEAD"))
    private void roadweaver$preloadBeforePrepareLevels(CallbackInfo ci) {
        // The cast through `Object` is how the mixin class, which is not a `MinecraftServer` at
        // compile time, hands over the target instance it is merged into.
        InitialSpawnPlanning.beforePrepareLevels((MinecraftServer) (Object) this);
    }
}
