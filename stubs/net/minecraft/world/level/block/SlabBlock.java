// Stand-in for Minecraft's SlabBlock: a half block, bottom, top or double.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = new EnumProperty<>("type", SlabType.BOTTOM);

    public SlabBlock(String name) { super(name, true); }

    @Override
    public boolean isSturdy(BlockState state) { return state.getValue(TYPE) == SlabType.DOUBLE; }
}
