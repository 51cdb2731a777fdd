// Stand-in for Minecraft's BuiltInRegistries: the block registry, keyed by each block's name.
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final BlockRegistry BLOCK = new BlockRegistry();

    private BuiltInRegistries() {}

    public static final class BlockRegistry {
        private BlockRegistry() {}

        public Identifier getKey(Block block) { return Identifier.withDefaultNamespace(block.getName()); }

        public boolean containsKey(Identifier id) { return getValue(id) != Blocks.AIR || id.getPath().equals("air"); }

        public Block getValue(Identifier id) { return Blocks.byName(id.getPath()); }
    }
}
