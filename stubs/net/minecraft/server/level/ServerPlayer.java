// Stand-in for Minecraft's ServerPlayer: a player on the server, with a level, a connection, a game mode and a permission level.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Relative;

public class ServerPlayer extends Entity {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    private final UUID uuid;
    private final String name;
    private ServerLevel level;
    private int permissionLevel;
    private boolean disconnected;

    public ServerPlayer(String name, ServerLevel level, BlockPos pos) {
        super(EntityTypes.PLAYER, pos.getX(), pos.getY(), pos.getZ());
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.name = name;
        this.level = level;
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

    /** The host's players play in survival. */
    public boolean isCreative() {
        return false;
    }

    /** The operator level, 0 (none, the default) to 4. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public PermissionSet permissions() {
        return PermissionSet.ofLevel(permissionLevel);
    }

    /** The connection closes and the player leaves its level. */
    public void disconnect() {
        disconnected = true;
        remove();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** A move to the block's corner, as the host's walk does. */
    public void teleportTo(ServerLevel level, BlockPos pos) {
        this.level = level;
        setPos(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Moves the player to an absolute position and facing; a player that has left cannot be moved. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative,
                              float yRot, float xRot, boolean resetCamera) {
        if (isRemoved()) {
            return false;
        }
        this.level = level;
        setPos(x, y, z);
        setRot(yRot, xRot);
        return true;
    }

    /** Text shown above the hotbar: it reaches the player's client when that runs in this process. */
    public void sendOverlayMessage(Component message) {
        Minecraft client = Minecraft.getInstance();
        if (ServerPlayNetworking.connected(this)) client.execute(() -> {
            if (client.player != null) client.player.sendOverlayMessage(message);
        });
    }
}
