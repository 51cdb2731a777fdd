// Stand-in for Minecraft's Block: a block type, solid or not, possibly holding a fluid; registered by its name.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block {
    static final Map<String, Block> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private final boolean solid;
    private final Fluid fluid;
    private final BlockState defaultState;

    public Block(String name, boolean solid, Fluid fluid) {
        this.name = name;
        this.solid = solid;
        this.fluid = fluid;
        this.defaultState = new BlockState(this);
        BY_NAME.put(name, this);
    }

    public Block(String name, boolean solid) { this(name, solid, Fluids.EMPTY); }

    public BlockState defaultBlockState() { return defaultState; }

    public boolean isSolid() { return solid; }

    /** Whether the state's faces are full, so that blocks can stand on them. */
    public boolean isSturdy(BlockState state) { return solid; }

    public Fluid fluid() { return fluid; }

    public String getName() { return name; }

    @Override
    public String toString() { return "Block{minecraft:" + name + "}"; }
}
