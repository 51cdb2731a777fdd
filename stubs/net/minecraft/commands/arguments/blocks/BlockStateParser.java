// Stand-in for Minecraft's BlockStateParser: writes a block state as text, e.g. minecraft:oak_slab[type=top].
package net.minecraft.commands.arguments.blocks;

import java.util.Locale;
import java.util.StringJoiner;
import java.util.TreeMap;

import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {}

    /** The block's id, then the set properties in name order; the same state always gives the same text. */
    public static String serialize(BlockState state) {
        String id = "minecraft:" + state.getBlock().getName();
        if (state.getValues().isEmpty()) return id;
        TreeMap<String, String> sorted = new TreeMap<>();
        state.getValues().forEach((property, value) -> sorted.put(property.name(), value.name().toLowerCase(Locale.ROOT)));
        StringJoiner properties = new StringJoiner(",", "[", "]");
        sorted.forEach((name, value) -> properties.add(name + "=" + value));
        return id + properties;
    }
}
