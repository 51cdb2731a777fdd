package net.syralia.roadweaver.terrain.palette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;

class TerrainTilePaletteTest {
    private static Holder<Biome> biome(String name) {
        return new Holder.Reference<>(ResourceKey.create(Identifier.withDefaultNamespace("worldgen/biome"),
                Identifier.withDefaultNamespace(name)), new Biome());
    }

    @Test
    void colourComesFromWaterDepthBiomeOrHeightAndIsShaded() {
        // Water: depth alone, from shallow to fully deep at 32 blocks, and no shading.
        assertEquals(0xFF4676C0, TerrainTilePalette.colorFor(biome("desert"), 70, 63, 63, true, false, 0.5D));
        assertEquals(0xFF244D97, TerrainTilePalette.colorFor(null, 70, 63, 20, true, false));
        // Land takes its biome category, then the shade scales red, green and blue, not alpha.
        assertEquals(0xFFD5C089, TerrainTilePalette.colorFor(biome("desert"), 70, 63, 60, false, false));
        assertEquals(0xFF6B6045, TerrainTilePalette.colorFor(biome("desert"), 70, 63, 60, false, false, 0.5D));
        assertEquals(0xFFE9EEF2, TerrainTilePalette.colorFor(biome("snowy_taiga"), 70, 63, 60, false, false));
        // Unknown biomes use the height ramp.
        assertEquals(0xFF6B9B52, TerrainTilePalette.colorFor(biome("plains"), 70, 63, 60, false, false));
        assertEquals(0xFF7B7A76, TerrainTilePalette.colorFor(biome("plains"), 153, 63, 60, false, false));
        assertEquals(0xFFFFFFFF, TerrainTilePalette.colorFor(biome("snowy_plains"), 70, 63, 60, false, false, 2.0D));
        assertNotEquals(TerrainTilePalette.colorFor(biome("forest"), 70, 63, 60, false, false),
                TerrainTilePalette.colorFor(biome("forest"), 70, 63, 60, false, true));
    }
}
