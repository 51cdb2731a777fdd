// Stand-in for Minecraft's FenceBlock: a post that blocks movement but offers no full face.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class FenceBlock extends Block {
    public FenceBlock(String name) { super(name, true); }

    @Override
    public boolean isSturdy(BlockState state) { return false; }
}
