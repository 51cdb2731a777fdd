/*
 * Counts reserved bytes against a fixed limit. `reserve` adds only what still fits, and `release`
 * subtracts whatever it is given, so every release must match an earlier reservation.
 */
package net.syralia.roadweaver.client.atlas;

/** Tracks reserved bytes against a fixed limit. */
final class AtlasResidency {
    private final long limit;
    private long bytes;

    AtlasResidency(long limit) { this.limit = limit; }

    boolean fits(long incoming) {
        // Comparing against the room left, rather than adding `bytes` and `incoming`, avoids
        // overflow when `incoming` is huge.
        return incoming <= limit - bytes;
    }

    boolean reserve(long incoming) {
        if (!fits(incoming)) return false;
        bytes += incoming;
        return true;
    }

    void release(long held) { bytes -= held; }
}
