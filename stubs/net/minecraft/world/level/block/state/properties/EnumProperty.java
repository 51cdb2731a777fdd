// Stand-in for Minecraft's EnumProperty: a named block-state property and its default value.
package net.minecraft.world.level.block.state.properties;

public record EnumProperty<T extends Enum<T>>(String name, T defaultValue) {
}
