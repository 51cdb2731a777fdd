package net.syralia.roadweaver.progress;

import java.util.Locale;

/**
 * Stages of the first road network's generation, in order.
 */
public enum InitialGenerationStage {
    SEED_SAMPLING,
    SEED_PATHING,
    FINISHED;

    public String labelKey() {
        return "roadweaver.progress.stage." + name().toLowerCase(Locale.ROOT);
    }
}
