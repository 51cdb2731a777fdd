// Stand-in for Minecraft's Level: a dimension of the world, named by its key.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));

    /** Blocks beyond this distance from 0,0 on x or z, or this far up or down, cannot exist. */
    private static final int MAX_LEVEL_SIZE = 30_000_000;
    private static final int MAX_ENTITY_HEIGHT = 20_000_000;

    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** Whether a block may stand there at all: inside the fixed horizontal limit and the vertical one. */
    public static boolean isInSpawnableBounds(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getX() < MAX_LEVEL_SIZE
                && pos.getZ() >= -MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE
                && pos.getY() >= -MAX_ENTITY_HEIGHT && pos.getY() < MAX_ENTITY_HEIGHT;
    }
}
