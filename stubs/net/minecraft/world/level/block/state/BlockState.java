// Stand-in for Minecraft's BlockState: a block with its property values (the default state has none set).
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final Map<EnumProperty<?>, Enum<?>> values;

    public BlockState(Block block) { this(block, Map.of()); }

    private BlockState(Block block, Map<EnumProperty<?>, Enum<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return tag.contains(block.getName()); }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean blocksMotion() { return block.isSolid(); }

    public boolean canBeReplaced() { return !block.isSolid(); }

    public boolean isFaceSturdy(WorldGenLevel level, BlockPos pos, Direction face) { return block.isSturdy(this); }

    public <T extends Enum<T>> BlockState setValue(EnumProperty<T> property, T value) {
        Map<EnumProperty<?>, Enum<?>> next = new HashMap<>(values);
        next.put(property, value);
        return new BlockState(block, Map.copyOf(next));
    }

    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T getValue(EnumProperty<T> property) { return (T) values.getOrDefault(property, property.defaultValue()); }

    public FluidState getFluidState() { return block.fluid().defaultFluidState(); }

    @Override
    public String toString() { return values.isEmpty() ? block.toString() : block + values.toString(); }
}
