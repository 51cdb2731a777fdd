/*
 * Static registry that fans events out to listeners. Each notify method calls the matching
 * callback on every listener, synchronously on the caller's thread and in registration order.
 */
package net.syralia.roadweaver.persistence.api;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

public final class RoadChangeNotifier {

    /**
     * Iteration works on a snapshot of the copy-on-write list, so a listener added during a
     * broadcast does not disturb that broadcast, and no lock is needed.
     */
    private static final CopyOnWriteArrayList<RoadChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private RoadChangeNotifier() {
    }

    public static void addListener(RoadChangeListener listener) {
        if (listener != null) {
            // addIfAbsent, judged by equals, keeps a listener from being registered twice. A null
            // listener is ignored.
            LISTENERS.addIfAbsent(listener);
        }
    }

    public static void chunksChanged(ServerLevel level, Collection<Long> changedCenters) {
        // An exception thrown by one listener propagates out of this call, and later listeners are
        // not notified.
        for (RoadChangeListener listener : LISTENERS) {
            listener.onChunksChanged(level, changedCenters);
        }
    }

    public static void plansInvalidated(ServerLevel level) {
        for (RoadChangeListener listener : LISTENERS) {
            listener.onPlansInvalidated(level);
        }
    }

    public static void levelCleared(ServerLevel level) {
        for (RoadChangeListener listener : LISTENERS) {
            listener.onLevelCleared(level);
        }
    }

    public static void allCleared() {
        for (RoadChangeListener listener : LISTENERS) {
            listener.onAllCleared();
        }
    }
}
