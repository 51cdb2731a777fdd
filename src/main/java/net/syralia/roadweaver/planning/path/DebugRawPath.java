/*
 * An immutable debug snapshot of one planned path: its sampling mode plus coarse and accurate
 * point lists. Null lists become empty, and coarse points survive only in COARSE_CORRIDOR mode.
 */
package net.syralia.roadweaver.planning.path;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.syralia.roadweaver.config.sub.TerrainSamplingMode;

public record DebugRawPath(
        TerrainSamplingMode mode,
        List<BlockPos> coarse,
        List<BlockPos> accurate) {

    public DebugRawPath {
        Objects.requireNonNull(mode, "mode");
        coarse = List.copyOf(coarse == null ? List.of() : coarse);
        accurate = List.copyOf(accurate == null ? List.of() : accurate);
        if (mode != TerrainSamplingMode.COARSE_CORRIDOR) {
            coarse = List.of();
        }
    }
}
