package net.syralia.roadweaver.terrain.palette;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

    /** As the atlas asks: a land column, shaded 1.0, near water when its top stands over its floor. */
    private static int land(String biome, int height, boolean nearWater) {
        return TerrainTilePalette.colorFor(biome(biome), height, 63, height, false, nearWater, 1.0D);
    }

    @Test
    void landTakesItsBiomeColourOrItsHeightsAndShoresTurnSandy() {
        assertEquals(0xFFD5C089, land("desert", 70, false));
        // Unknown biomes use the height ramp.
        assertEquals(0xFF6B9B52, land("plains", 70, false));
        assertEquals(0xFF7B7A76, land("plains", 153, false));
        // Near water the colour moves 14 % toward sand.
        assertEquals(0xFF759C56, land("plains", 70, true));
    }
}
