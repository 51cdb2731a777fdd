/*
 * Persists planned block paths under a PlannedPathKey, stamped with a fingerprint on save and
 * checked against an expected fingerprint on load, which may return empty.
 */
package net.syralia.roadweaver.planning.path;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.core.model.PlannedPathKey;

public interface PlannedPathStore {
    Optional<List<BlockPos>> load(PlannedPathKey key, String expectedFingerprint) throws IOException;

    void save(PlannedPathKey key, String fingerprint, List<BlockPos> path) throws IOException;

    void delete(PlannedPathKey key) throws IOException;
}
