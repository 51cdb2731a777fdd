// Stand-in for Minecraft's EntityTypes: the entity kinds in use.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.world.level.block.Blocks;

public final class EntityTypes {
    public static final EntityType PLAYER = new EntityType(new EntityDimensions(0.6F, 1.8F), Set.of(Blocks.LAVA));

    private EntityTypes() {}
}
