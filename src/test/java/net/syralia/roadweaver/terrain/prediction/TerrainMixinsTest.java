/*
 * Checks the mixin access on the overworld's generator. The fluid picker captured when the
 * generator was built reports lava level -54. A new vanilla picker made from the same settings
 * reports none, so the lava level is tied to that captured picker and not to equal settings.
 */
package net.syralia.roadweaver.terrain.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.OptionalInt;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainMixinsTest {

    @TempDir
    Path dir;

    private ServerLevel overworld() {
        return new MinecraftServer(dir, 42L, (ready, total) -> { }).overworld();
    }

    @Test
    void onlyThePickerCapturedWhenTheGeneratorWasBuiltReportsItsLavaLevel() {
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) overworld().getChunkSource().getGenerator();
        SeedFluidPickerAccess access = (SeedFluidPickerAccess) generator;
        assertEquals(OptionalInt.of(-54), access.roadweaver$lavaLevel(access.roadweaver$fluidPicker()));
        assertEquals(OptionalInt.empty(),
                access.roadweaver$lavaLevel(access.roadweaver$vanillaPicker(generator.generatorSettings().value())));
    }
}
