// Stand-in for Minecraft's SlabBlock: a half block, bottom, top or double.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = new EnumProperty<>("type", SlabType.BOTTOM);

    public SlabBlock(String name, MapColor mapColor) { super(name, true, mapColor); }

    @Override
    public List<EnumProperty<?>> getProperties() { return List.of(TYPE); }

    @Override
    public boolean isSturdy(BlockState state) { return state.getValue(TYPE) == SlabType.DOUBLE; }

    /** The lower or upper half of the cube, or all of it for a double slab. */
    @Override
    public VoxelShape getShape(BlockState state) {
        return switch (state.getValue(TYPE)) {
            case BOTTOM -> VoxelShape.box(0, 0, 0, 16, 8, 16);
            case TOP -> VoxelShape.box(0, 8, 0, 16, 16, 16);
            case DOUBLE -> VoxelShape.BLOCK;
        };
    }
}
