package net.syralia.roadweaver.generation;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.syralia.roadweaver.core.model.ConnectionStatus;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.persistence.WorldDataProvider;

/**
 * Builds roads where players are while road generation has nothing else to do: when its queue is
 * empty, the planned road nearest to a player, within {@link #RADIUS} blocks of one of its ends,
 * is queued.
 */
public final class IdleRoadGenerationService {
    static final int RADIUS = 384;
    private static final Map<UUID, Sighting> PLAYERS = new ConcurrentHashMap<>();
    private static volatile boolean started;

    private IdleRoadGenerationService() {
    }

    private record Sighting(ServerLevel level, BlockPos pos) {
    }

    public static void onServerStarted() {
        started = true;
        PLAYERS.clear();
    }

    public static void tickPlayer(ServerPlayer player) {
        PLAYERS.put(player.getUUID(), new Sighting(player.level(), player.blockPosition()));
    }

    public static void tick(ServerLevel level) {
        if (!started || !RoadGenerationService.idle(level)) return;
        List<BlockPos> players = PLAYERS.values().stream().filter(s -> s.level() == level).map(Sighting::pos).toList();
        List<StructureConnection> saved = WorldDataProvider.getInstance().getStructureConnections(level);
        if (players.isEmpty() || saved == null) return;
        // The nearest one that can be queued (its path is cached) is queued; the others wait. With
        // the queue empty, a GENERATING road was queued before a restart and is queued again.
        saved.stream()
                .filter(connection -> connection != null && (connection.status() == ConnectionStatus.PLANNED
                        || connection.status() == ConnectionStatus.GENERATING))
                .filter(connection -> distanceSquared(connection, players) <= (long) RADIUS * RADIUS)
                .sorted(Comparator.comparingLong(connection -> distanceSquared(connection, players)))
                .anyMatch(connection -> RoadGenerationService.enqueue(level, connection));
    }

    /** Squared distance from the nearer end of the connection to the nearest player. */
    private static long distanceSquared(StructureConnection connection, List<BlockPos> players) {
        long best = Long.MAX_VALUE;
        for (BlockPos player : players) {
            for (BlockPos end : List.of(connection.from(), connection.to())) {
                long dx = end.getX() - player.getX(), dz = end.getZ() - player.getZ();
                best = Math.min(best, dx * dx + dz * dz);
            }
        }
        return best;
    }
}
