// Stand-in for Minecraft's Biome: a biome entry, known to the mod by its key.
package net.minecraft.world.level.biome;

public final class Biome {
}
