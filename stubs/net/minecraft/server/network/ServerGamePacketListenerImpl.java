// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server side.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<ChunkPos> receivedChunks = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Records a chunk sent over this connection. */
    public void sendChunk(ChunkPos pos) {
        receivedChunks.add(pos);
    }

    public List<ChunkPos> receivedChunks() {
        return receivedChunks;
    }
}
