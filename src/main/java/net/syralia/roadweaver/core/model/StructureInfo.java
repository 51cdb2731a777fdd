package net.syralia.roadweaver.core.model;

import net.minecraft.core.BlockPos;

/**
 * A known structure location. Without an anchor Y, a pos at Y 0 means the height is unknown.
 */
public record StructureInfo(BlockPos pos, String structureId, boolean hasAnchorY) {
}
