// Stand-in for Minecraft's BlockState: the state of a placed block (here one per block type).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean blocksMotion() { return block.isSolid(); }

    public boolean canBeReplaced() { return !block.isSolid(); }

    public FluidState getFluidState() { return block.fluid().defaultFluidState(); }

    @Override
    public String toString() { return block.toString(); }
}
