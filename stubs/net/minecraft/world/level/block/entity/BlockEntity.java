// Stand-in for Minecraft's BlockEntity: the data a block keeps beside its state.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    public BlockEntity(BlockPos pos) { }
}
