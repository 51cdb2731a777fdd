// Stand-in for Minecraft's sign block: a post that carries a sign block entity with text.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class SignBlock extends Block {
    public SignBlock(String name, MapColor mapColor) { super(name, false, mapColor); }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SignBlockEntity(pos); }

    @Override
    public boolean isSturdy(BlockState state) { return false; }
}
