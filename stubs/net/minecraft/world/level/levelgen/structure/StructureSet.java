// Stand-in for Minecraft's StructureSet: a structure and the placement that spreads it over the world.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public record StructureSet(Holder<Structure> structure, RandomSpreadStructurePlacement placement) {
}
