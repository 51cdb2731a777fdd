// Stand-in for Minecraft's FenceBlock: a post that blocks movement but offers no full face.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceBlock extends Block {
    /** The post alone, 4/16 wide in the middle of the block; connections to neighbours are not modelled. */
    private static final VoxelShape POST = VoxelShape.box(6, 0, 6, 10, 16, 10);

    public FenceBlock(String name, MapColor mapColor) { super(name, true, mapColor); }

    @Override
    public boolean isSturdy(BlockState state) { return false; }

    @Override
    public VoxelShape getShape(BlockState state) { return POST; }
}
