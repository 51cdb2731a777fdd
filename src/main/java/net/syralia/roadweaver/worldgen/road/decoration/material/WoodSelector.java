package net.syralia.roadweaver.worldgen.road.decoration.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.syralia.roadweaver.core.model.WoodAssets;

/** Picks the wood of a road's supports from the biome it stands in: spruce in cold lands, oak elsewhere. */
public final class WoodSelector {
    private static final WoodAssets OAK = new WoodAssets(Blocks.OAK_PLANKS, Blocks.OAK_FENCE);
    private static final WoodAssets SPRUCE = new WoodAssets(Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_FENCE);

    private WoodSelector() {
    }

    public static WoodAssets forBiome(WorldGenLevel world, BlockPos pos) {
        String biome = world.getBiome(pos).unwrapKey().map(key -> key.identifier().getPath()).orElse("");
        return biome.contains("snow") || biome.contains("taiga") || biome.contains("frozen") ? SPRUCE : OAK;
    }
}
