// Stand-in for Minecraft's Block: a block type with one state, solid or not, possibly holding a fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Block {
    private final String name;
    private final boolean solid;
    private final Fluid fluid;
    private final BlockState defaultState;

    public Block(String name, boolean solid, Fluid fluid) {
        this.name = name;
        this.solid = solid;
        this.fluid = fluid;
        this.defaultState = new BlockState(this);
    }

    public Block(String name, boolean solid) { this(name, solid, Fluids.EMPTY); }

    public BlockState defaultBlockState() { return defaultState; }

    public boolean isSolid() { return solid; }

    public Fluid fluid() { return fluid; }

    public String getName() { return name; }

    @Override
    public String toString() { return "Block{minecraft:" + name + "}"; }
}
