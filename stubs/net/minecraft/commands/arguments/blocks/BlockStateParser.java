// Stand-in for Minecraft's BlockStateParser: block states as text, e.g. minecraft:oak_slab[type=top], both ways.
package net.minecraft.commands.arguments.blocks;

import java.util.Locale;
import java.util.StringJoiner;
import java.util.TreeMap;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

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

    /** The state the text names: a registered block and values of its own properties. */
    public static BlockResult parseForBlock(BuiltInRegistries.BlockRegistry blocks, String text, boolean allowNbt)
            throws CommandSyntaxException {
        // allowNbt is ignored here; Minecraft reads a trailing NBT tag only when it is true.
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        Identifier id = name.contains(":") ? Identifier.fromNamespaceAndPath(name.substring(0, name.indexOf(':')),
                name.substring(name.indexOf(':') + 1)) : Identifier.withDefaultNamespace(name);
        if (!blocks.containsKey(id)) throw new CommandSyntaxException("Unknown block " + name);
        Block block = blocks.getValue(id);
        BlockState state = block.defaultBlockState();
        if (open < 0) return new BlockResult(state);
        if (!text.endsWith("]")) throw new CommandSyntaxException("Unclosed properties in " + text);
        // Empty brackets, as in stone[], throw here, while Minecraft accepts them as the default
        // state.
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] nameValue = pair.split("=", 2);
            EnumProperty<?> property = block.getProperties().stream()
                    .filter(p -> p.name().equals(nameValue[0])).findFirst()
                    .orElseThrow(() -> new CommandSyntaxException("Unknown property " + pair + " of " + name));
            if (nameValue.length < 2) throw new CommandSyntaxException("No value for " + pair);
            // A property named twice keeps its last value here; Minecraft rejects a property set
            // twice.
            state = with(state, property, nameValue[1]);
        }
        return new BlockResult(state);
    }

    private static <T extends Enum<T>> BlockState with(BlockState state, EnumProperty<T> property, String value)
            throws CommandSyntaxException {
        for (T constant : property.defaultValue().getDeclaringClass().getEnumConstants()) {
            if (constant.name().toLowerCase(Locale.ROOT).equals(value)) return state.setValue(property, constant);
        }
        throw new CommandSyntaxException("Unknown value " + value + " of " + property.name());
    }

    public record BlockResult(BlockState blockState) {
    }
}
