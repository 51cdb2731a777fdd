// Stand-in for Minecraft's Block: a block type, solid or not, possibly holding a fluid, with its map colour; registered by its name.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    static final Map<String, Block> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private final boolean solid;
    private final Fluid fluid;
    private final MapColor mapColor;
    private final BlockState defaultState;

    public Block(String name, boolean solid, Fluid fluid, MapColor mapColor) {
        this.name = name;
        this.solid = solid;
        this.fluid = fluid;
        this.mapColor = mapColor;
        this.defaultState = new BlockState(this);
        BY_NAME.put(name, this);
    }

    public Block(String name, boolean solid, MapColor mapColor) { this(name, solid, Fluids.EMPTY, mapColor); }

    /** Whether the shape fills the whole block. */
    public static boolean isShapeFullBlock(VoxelShape shape) { return shape.isFullBlock(); }

    public BlockState defaultBlockState() { return defaultState; }

    public boolean isSolid() { return solid; }

    /** Whether the state's faces are full, so that blocks can stand on them. */
    public boolean isSturdy(BlockState state) { return solid; }

    public Fluid fluid() { return fluid; }

    public MapColor defaultMapColor() { return mapColor; }

    /** A solid block fills its cube; air, fluids and other open blocks have no shape. */
    public VoxelShape getShape(BlockState state) { return solid ? VoxelShape.BLOCK : VoxelShape.EMPTY; }

    public String getName() { return name; }

    /** The state properties the block has. */
    public List<EnumProperty<?>> getProperties() { return List.of(); }

    @Override
    public String toString() { return "Block{minecraft:" + name + "}"; }
}
