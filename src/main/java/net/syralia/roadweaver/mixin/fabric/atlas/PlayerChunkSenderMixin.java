/*
 * Tells `AtlasWorld` about each chunk the server sends to a player. It passes the receiving
 * player, the level and the chunk once `PlayerChunkSender.sendChunk` returns.
 */
package net.syralia.roadweaver.mixin.fabric.atlas;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;
import net.syralia.roadweaver.map.atlas.AtlasWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerChunkSender.class)
abstract class PlayerChunkSenderMixin {

    @Inject(method = "sendChunk", at = @At("RETURN"))
    private static void roadweaver$sent(ServerGamePacketListenerImpl connection, ServerLevel level,
                                        LevelChunk chunk, CallbackInfo ci) {
        // Runs at RETURN, after the method's own send logic. The player is taken from the
        // connection the chunk went to.
        AtlasWorld.sent(connection.player, level, chunk);
    }
}
