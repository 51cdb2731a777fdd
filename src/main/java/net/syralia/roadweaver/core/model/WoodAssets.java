package net.syralia.roadweaver.core.model;

import net.minecraft.world.level.block.Block;

/**
 * The wood blocks a biome's road supports are built from.
 */
public record WoodAssets(Block planks, Block fence) {
}
