// Stand-in for Minecraft's EntityType: a kind of entity, with its size and the blocks that hurt it.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class EntityType {
    private final EntityDimensions dimensions;
    private final Set<Block> dangerous;

    EntityType(EntityDimensions dimensions, Set<Block> dangerous) {
        this.dimensions = dimensions;
        this.dangerous = dangerous;
    }

    public EntityDimensions getDimensions() { return dimensions; }

    /** Whether standing in or on the block hurts this kind of entity. */
    public boolean isBlockDangerous(BlockState state) { return dangerous.contains(state.getBlock()); }
}
