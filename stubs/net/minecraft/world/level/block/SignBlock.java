// Stand-in for Minecraft's sign block: a post that carries a sign block entity with text.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlock extends Block {
    public SignBlock(String name) { super(name, false); }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SignBlockEntity(pos); }

    @Override
    public boolean isSturdy(BlockState state) { return false; }
}
