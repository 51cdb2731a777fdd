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

        /** Every stand-in block is Minecraft's. */
        public Identifier getKey(Block block) { return Identifier.withDefaultNamespace(block.getName()); }

        public boolean containsKey(Identifier id) { return getKey(getValue(id)).equals(id); }

        /** The block of that whole identifier; air when there is none. */
        public Block getValue(Identifier id) { return id.namespace().equals("minecraft") ? Blocks.byName(id.getPath()) : Blocks.AIR; }
    }
}
