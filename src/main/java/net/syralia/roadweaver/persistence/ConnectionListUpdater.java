/*
 * Serializes read-modify-write edits of a level's stored structure connection list. update takes a
 * per-level lock, hands the current list to a mutator, and writes the list back through
 * WorldDataProvider only when the mutator reports a result. transition builds on update to move
 * one connection between statuses, and clear drops a level's lock.
 */
package net.syralia.roadweaver.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.syralia.roadweaver.core.model.ConnectionStatus;
import net.syralia.roadweaver.core.model.StructureConnection;
import net.syralia.roadweaver.util.PlanningUtils;

public final class ConnectionListUpdater {

    /**
     * Lock objects keyed by level identity. computeIfAbsent runs under the map's own monitor, so
     * concurrent callers for one level get the same lock.
     */
    private static final Map<ServerLevel, Object> LOCKS = Collections.synchronizedMap(new IdentityHashMap<>());

    private ConnectionListUpdater() {
    }

    /**
     * Returns null, and writes nothing back, when an argument is null or the mutator returns null
     * or an empty Optional. A missing list is replaced by an empty one, which is stored only if
     * the mutator reports a result.
     */
    public static <T> T update(ServerLevel level, Function<List<StructureConnection>, Optional<T>> mutator) {
        if (level == null || mutator == null) {
            return null;
        }
        WorldDataProvider provider = WorldDataProvider.getInstance();
        Object lock;
        synchronized (LOCKS) {
            lock = LOCKS.computeIfAbsent(level, ignored -> new Object());
        }
        synchronized (lock) {
            List<StructureConnection> list = provider.getStructureConnections(level);
            if (list == null) list = new ArrayList<>();

            Optional<T> result = mutator.apply(list);
            if (result == null || result.isEmpty()) return null;

            provider.setStructureConnections(level, list);
            return result.get();
        }
    }

    public static StructureConnection transition(ServerLevel level,
                                                 StructureConnection expected,
                                                 ConnectionStatus target,
                                                 ConnectionStatus... expectedStatuses) {
        if (level == null || expected == null || target == null) {
            return null;
        }
        return update(level, connections -> transitionIn(connections, expected, target, expectedStatuses));
    }

    /**
     * Finds the first entry on the same edge whose status is one of expectedStatuses; entries on
     * that edge with any other status are skipped and the scan goes on. If the matched status
     * already equals target, the entry is returned unchanged; otherwise it is replaced in place by
     * a copy carrying the target status. An empty expectedStatuses never matches.
     */
    static Optional<StructureConnection> transitionIn(List<StructureConnection> connections,
                                                      StructureConnection expected,
                                                      ConnectionStatus target,
                                                      ConnectionStatus... expectedStatuses) {
        if (connections == null || expected == null || target == null || expectedStatuses == null) {
            return Optional.empty();
        }

        for (int index = 0; index < connections.size(); index++) {
            StructureConnection current = connections.get(index);
            if (current == null || !PlanningUtils.sameEdge(current, expected)) {
                continue;
            }
            for (ConnectionStatus expectedStatus : expectedStatuses) {
                if (current.status() == expectedStatus) {
                    if (current.status() == target) {
                        return Optional.of(current);
                    }
                    StructureConnection updated = current.withStatus(target);
                    connections.set(index, updated);
                    return Optional.of(updated);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Only forgets the lock object; the next update for this level creates a new one.
     */
    public static void clear(ServerLevel level) {
        if (level == null) {
            return;
        }
        synchronized (LOCKS) {
            LOCKS.remove(level);
        }
    }
}
