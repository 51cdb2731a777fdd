package net.syralia.roadweaver.planning.pipeline;

import net.minecraft.server.level.ServerLevel;

/** The rectangles automatic planning is sampling, per level; nothing here asks which those are. */
public final class AutomaticPlanningSamplingActivities {
    private AutomaticPlanningSamplingActivities() {
    }

    /** The rectangle is being sampled until the activity is closed. */
    public static Activity begin(ServerLevel level, AutomaticPlanningSamplingBounds bounds) {
        return () -> {
        };
    }

    public interface Activity extends AutoCloseable {
        @Override
        void close();
    }
}
