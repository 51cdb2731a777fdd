// Stand-in for Minecraft's PlayerChunkSender: sends a player the loaded chunks around it, each once.
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    private final Set<Long> sent = new HashSet<>();

    /** Sends every chunk within the view distance not yet sent; chunks left behind are forgotten. */
    public void sendNextChunks(ServerPlayer player, int viewDistance) {
        ChunkPos center = player.chunkPosition();
        sent.removeIf(key -> Math.max(Math.abs(ChunkPos.getX(key) - center.x()),
                Math.abs(ChunkPos.getZ(key) - center.z())) > viewDistance);
        for (int dz = -viewDistance; dz <= viewDistance; dz++) {
            for (int dx = -viewDistance; dx <= viewDistance; dx++) {
                if (sent.add(ChunkPos.pack(center.x() + dx, center.z() + dz))) {
                    ServerLevel level = player.level();
                    sendChunk(player.connection, level, level.getChunkSource().getChunk(center.x() + dx, center.z() + dz));
                }
            }
        }
    }

    private static void sendChunk(ServerGamePacketListenerImpl connection, ServerLevel level, LevelChunk chunk) {
        connection.sendChunk(chunk.getPos());
    }
}
