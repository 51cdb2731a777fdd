// Stand-in for Minecraft's Structure: a kind of structure, known by its registry key; it builds nothing here.
package net.minecraft.world.level.levelgen.structure;

public final class Structure {
}
