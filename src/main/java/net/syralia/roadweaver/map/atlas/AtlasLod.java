/*
 * Chooses how coarsely atlas tiles are sampled. Each level covers 64 samples per side at its step.
 * select moves between levels according to the visible span, using a threshold band around each
 * transition.
 */
package net.syralia.roadweaver.map.atlas;

public enum AtlasLod {
    FULL(1, 0),
    FOUR(4, 768),
    EIGHT(8, 3072),
    SIXTEEN(16, 6144);
    private static final AtlasLod[] LEVELS = values();
    private final int step;
    private final int transitionSpan;
    AtlasLod(int step, int transitionSpan) {
        this.step = step;
        this.transitionSpan = transitionSpan;
    }
    public int step() { return step; }
    public int span() { return 64 * step; }
    public static AtlasLod ofStep(int step) {
        return switch (step) {
            case 1 -> FULL; case 4 -> FOUR; case 8 -> EIGHT; case 16 -> SIXTEEN;
            default -> throw new IllegalArgumentException("无效地图采样间距 " + step);
        };
    }

    /** 在分级边界两侧各留 10% 迟滞，避免跨越边界时来回切换。 */
    public static AtlasLod select(double span, AtlasLod previous) {
        // Moves up first, then down. From FULL, a span of 850 passes 768 * 1.1 = 844.8 and becomes
        // FOUR; it falls back to FULL only when the span drops below 691.2.
        int index = previous.ordinal();
        while (index + 1 < LEVELS.length && span >= LEVELS[index + 1].transitionSpan * 1.1) index++;
        while (index > 0 && span < LEVELS[index].transitionSpan * 0.9) index--;
        return LEVELS[index];
    }
}
