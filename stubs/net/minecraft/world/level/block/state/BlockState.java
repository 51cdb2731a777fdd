// Stand-in for Minecraft's BlockState: a block with its property values (the default state has none set).
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private static final Map<List<Object>, BlockState> STATES = new ConcurrentHashMap<>();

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

    /**
     * Any non-solid block counts as replaceable here; Minecraft reads a separate replaceable flag,
     * so a sign, for one, is not.
     */
    public boolean canBeReplaced() { return !block.isSolid(); }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.defaultMapColor(); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.getShape(this); }

    /** Whether the state fills its whole cube, so that it hides whatever lies behind it. */
    public boolean isSolidRender() { return Block.isShapeFullBlock(block.getShape(this)); }

    /**
     * The face is ignored, so only a double slab is sturdy; in Minecraft a bottom slab's lower
     * face is sturdy too.
     */
    public boolean isFaceSturdy(WorldGenLevel level, BlockPos pos, Direction face) { return block.isSturdy(this); }

    /** States are shared, as in the game: equal values give the same instance, so == compares states. */
    public <T extends Enum<T>> BlockState setValue(EnumProperty<T> property, T value) {
        Map<EnumProperty<?>, Enum<?>> next = new HashMap<>(values);
        if (value == property.defaultValue()) next.remove(property);
        else next.put(property, value);
        if (next.isEmpty()) return block.defaultBlockState();
        Map<EnumProperty<?>, Enum<?>> key = Map.copyOf(next);
        return STATES.computeIfAbsent(List.of(block, key), ignored -> new BlockState(block, key));
    }

    /**
     * A property the block lacks gives its default here; Minecraft throws for it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T getValue(EnumProperty<T> property) { return (T) values.getOrDefault(property, property.defaultValue()); }

    /** The property values that differ from their defaults. */
    public Map<EnumProperty<?>, Enum<?>> getValues() { return values; }

    public FluidState getFluidState() { return block.fluid().defaultFluidState(); }

    @Override
    public String toString() { return values.isEmpty() ? block.toString() : block + values.toString(); }
}
