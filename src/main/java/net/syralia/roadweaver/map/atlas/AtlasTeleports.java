/*
 * Performs map teleports for players who are allowed to teleport, only to targets that carry a
 * marker the player can see. If the target chunk is already loaded, the player is moved at once.
 * Otherwise the request's seq is stored in world.pendingTeleports, and the chunk is loaded with a
 * temporary ticket. When loading ends, the server thread validates again, teleports, and always
 * removes the ticket. Each player has at most one pending load: repeating the same seq is ignored,
 * and a different seq gets BUSY.
 */
package net.syralia.roadweaver.map.atlas;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.syralia.roadweaver.map.permission.MapAccessService;
import net.syralia.roadweaver.network.payload.AtlasPackets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 受权限约束的地图传送，目标点必须带有玩家可见的地图标记。
 */
public final class AtlasTeleports {
    private static final Logger LOG = LoggerFactory.getLogger("roadweaver");
    private static final int LOAD_TIMEOUT_SECONDS = 20;

    /**
     * 校验世界、标记和权限，确保玩家只能传送到合法目标。
     */
    public static void accept(ServerPlayer player, AtlasPackets.TeleportRequest request,
                              Consumer<AtlasPackets.TeleportResult> send) {
        // Players who are removed or disconnected get no reply at all.
        if (player.isRemoved() || player.hasDisconnected())
            return;

        ServerLevel level = player.level();
        AtlasWorld world = AtlasWorld.find(level);
        // Y is 0 because validation only uses x and z; the landing height is computed in teleport.
        BlockPos target = new BlockPos(request.x(), 0, request.z());
        AtlasPackets.TeleportStatus rejection = validate(player, world, target);
        if (rejection != null) {
            send.accept(new AtlasPackets.TeleportResult(request.seq(), rejection));
            return;
        }

        Integer pending = world.pendingTeleports.get(player);
        if (pending != null) {
            if (pending != request.seq())
                send.accept(new AtlasPackets.TeleportResult(request.seq(), AtlasPackets.TeleportStatus.BUSY));
            return;
        }

        // Shifting by 4 gives chunk coordinates; x = -1 falls in chunk -1.
        ChunkPos chunkPos = new ChunkPos(request.x() >> 4, request.z() >> 4);
        ServerChunkCache chunks = level.getChunkSource();
        LevelChunk loaded = chunks.getChunkNow(chunkPos.x(), chunkPos.z());
        if (loaded != null) {
            send.accept(teleport(player, request, loaded));
            return;
        }

        TicketType ticket = new TicketType(400L, 2);
        // Marked pending before loading starts, so further requests during the load get BUSY or
        // are ignored.
        world.pendingTeleports.put(player, request.seq());
        CompletableFuture<?> loading;
        try {
            loading = chunks.addTicketAndLoadWithRadius(ticket, chunkPos, 0);
        } catch (RuntimeException failure) {
            world.pendingTeleports.remove(player);
            chunks.removeTicketWithRadius(ticket, chunkPos, 0);
            LOG.warn("加载传送目标区块失败 {}", chunkPos, failure);
            send.accept(new AtlasPackets.TeleportResult(request.seq(), AtlasPackets.TeleportStatus.LOAD_FAILED));
            return;
        }
        // The timeout is applied to a copy, so completing it with TimeoutException leaves the
        // original load untouched; any failure, including the timeout, ends in LOAD_FAILED.
        loading.copy().orTimeout(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS).whenComplete((result, failure) ->
                level.getServer().execute(() -> {
                    // Cleared first so that every exit path, including early returns, frees the
                    // player for new requests.
                    world.pendingTeleports.remove(player);
                    try {
                        if (player.isRemoved() || player.hasDisconnected())
                            return;

                        // Conditions may have changed during the load, so validation runs again.
                        AtlasPackets.TeleportStatus denied = validate(player, world, target);
                        if (denied != null) {
                            send.accept(new AtlasPackets.TeleportResult(request.seq(), denied));
                            return;
                        }

                        LevelChunk ready = failure == null ? chunks.getChunkNow(chunkPos.x(), chunkPos.z()) : null;
                        send.accept(ready == null
                                ? new AtlasPackets.TeleportResult(request.seq(), AtlasPackets.TeleportStatus.LOAD_FAILED)
                                : teleport(player, request, ready));
                    } finally {
                        // 释放临时加载票据
                        chunks.removeTicketWithRadius(ticket, chunkPos, 0);
                    }
                }));
    }

    /**
     * Checks run in order: UNAVAILABLE if the player is dead, outside the overworld, or the atlas
     * world is missing or changed. DENIED without creative or gamemaster permission or map access.
     * INVALID_TARGET for a target outside spawnable bounds, outside the world border, or without a
     * visible marker. null means the teleport is allowed.
     */
    private static AtlasPackets.TeleportStatus validate(ServerPlayer player, AtlasWorld world, BlockPos target) {
        ServerLevel level = player.level();
        if (!player.isAlive() || level.dimension() != Level.OVERWORLD
                || world == null || AtlasWorld.find(level) != world)
            return AtlasPackets.TeleportStatus.UNAVAILABLE;
        boolean canTeleport = player.isCreative()
                || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
        if (!canTeleport || !MapAccessService.canOpenMap(player))
            return AtlasPackets.TeleportStatus.DENIED;
        if (!Level.isInSpawnableBounds(target)
                || !level.getWorldBorder().isWithinBounds(target.getX() + 0.5, target.getZ() + 0.5)
                || !AtlasLayers.hasVisibleMarker(world, player.getUUID(), target))
            return AtlasPackets.TeleportStatus.INVALID_TARGET;
        return null;
    }

    /**
     * Rejects the landing if y is at the world minimum, if the head block is above build height,
     * or if the block below, at or above the feet is dangerous. It also rejects if the standing
     * bounding box collides. If the heightmap gives 63, y is 64 and blocks 63, 64 and 65 are
     * checked.
     */
    private static AtlasPackets.TeleportResult teleport(ServerPlayer player,
                                                        AtlasPackets.TeleportRequest request,
                                                        LevelChunk chunk) {
        ServerLevel level = player.level();
        int x = request.x();
        int z = request.z();
        // 落点位于最高的阻挡运动方块之上。
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 1;
        double centerX = x + 0.5;
        double centerZ = z + 0.5;
        BlockPos feet = new BlockPos(x, y, z);
        if (y <= level.getMinY() || level.isOutsideBuildHeight(y + 1)
                || isUnsafeLandingBlock(chunk.getBlockState(feet.below()))
                || isUnsafeLandingBlock(chunk.getBlockState(feet))
                || isUnsafeLandingBlock(chunk.getBlockState(feet.above()))
                || !level.noCollision(player, player.getDimensions(Pose.STANDING)
                .makeBoundingBox(centerX, y, centerZ)))
            return new AtlasPackets.TeleportResult(request.seq(), AtlasPackets.TeleportStatus.UNSAFE_LANDING);
        // A refused teleportTo is reported as UNAVAILABLE.
        if (!player.teleportTo(level, centerX, y, centerZ, Set.of(),
                player.getYRot(), player.getXRot(), true))
            return new AtlasPackets.TeleportResult(request.seq(), AtlasPackets.TeleportStatus.UNAVAILABLE);
        // Clears fall distance built up before the teleport so the player is not hurt on landing.
        player.resetFallDistance();
        return new AtlasPackets.TeleportResult(request.seq(), AtlasPackets.TeleportStatus.SUCCESS, x, y, z);
    }

    /**
     * Dangerous means dangerous to the player entity type, or containing lava fluid.
     */
    static boolean isUnsafeLandingBlock(BlockState state) {
        return EntityTypes.PLAYER.isBlockDangerous(state)
                || state.getFluidState().is(FluidTags.LAVA);
    }

    private AtlasTeleports() {
    }
}
