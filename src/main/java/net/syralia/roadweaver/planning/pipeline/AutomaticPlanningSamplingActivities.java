package net.syralia.roadweaver.planning.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** The rectangles automatic planning is sampling right now, per level. */
public final class AutomaticPlanningSamplingActivities {
    private static final Map<ServerLevel, List<AutomaticPlanningSamplingBounds>> ACTIVE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private AutomaticPlanningSamplingActivities() {
    }

    /** Marks the rectangle as being sampled until the activity is closed. */
    public static Activity begin(ServerLevel level, AutomaticPlanningSamplingBounds bounds) {
        synchronized (ACTIVE) {
            ACTIVE.computeIfAbsent(level, key -> new ArrayList<>()).add(bounds);
        }
        return () -> {
            synchronized (ACTIVE) {
                List<AutomaticPlanningSamplingBounds> list = ACTIVE.get(level);
                if (list != null) list.remove(bounds);
            }
        };
    }

    public static List<AutomaticPlanningSamplingBounds> active(ServerLevel level) {
        synchronized (ACTIVE) {
            return List.copyOf(ACTIVE.getOrDefault(level, List.of()));
        }
    }

    public interface Activity extends AutoCloseable {
        @Override
        void close();
    }
}
