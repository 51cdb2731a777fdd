// Stand-in for Minecraft's ServerPlayer: a player on the server, with a position, a level and a connection.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    private final UUID uuid;
    private final String name;
    private ServerLevel level;
    private BlockPos pos;

    public ServerPlayer(String name, ServerLevel level, BlockPos pos) {
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.name = name;
        this.level = level;
        this.pos = pos;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos blockPosition() {
        return pos;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public void teleportTo(ServerLevel level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }
}
