package net.syralia.roadweaver.terrain.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.OptionalInt;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainMixinsTest {

    @TempDir
    Path dir;

    private ServerLevel overworld() {
        return new MinecraftServer(dir, 42L, (ready, total) -> { }).overworld();
    }

    @Test
    void generatorAnswersThroughTheFluidPickerAccessors() {
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) overworld().getChunkSource().getGenerator();
        NoiseGeneratorSettings settings = generator.generatorSettings().value();
        SeedFluidPickerAccess access = assertInstanceOf(SeedFluidPickerAccess.class, generator);

        Aquifer.FluidPicker picker = access.roadweaver$fluidPicker();
        assertTrue(picker.computeFluid(0, Integer.MIN_VALUE, 0).fluidType().is(Blocks.LAVA));
        assertEquals(new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid()), picker.computeFluid(5, 40, 5));
        assertSame(picker.getClass(), access.roadweaver$vanillaPicker(settings).getClass());

        // The picker captured when the generator was built reports its lava level; any other does not.
        assertEquals(OptionalInt.of(-54), access.roadweaver$lavaLevel(picker));
        assertEquals(OptionalInt.empty(), access.roadweaver$lavaLevel(access.roadweaver$vanillaPicker(settings)));
    }

    @Test
    void aquiferExposesItsOwnCachesAndFluidComputation() {
        ServerLevel level = overworld();
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
        NoiseGeneratorSettings settings = generator.generatorSettings().value();
        RandomState random = level.getChunkSource().getGeneratorState().randomState();
        Aquifer.FluidPicker picker = ((SeedFluidPickerAccess) generator).roadweaver$fluidPicker();
        try (NoiseChunk chunk = new NoiseChunk(random, level, settings, picker, Blender.empty(),
                new DensityVolume(16, level.getHeight(), 16, 0, level.getMinY(), 0))) {
            SeedAquiferAccess aquifer = assertInstanceOf(SeedAquiferAccess.class, chunk.aquifer());

            int skip = aquifer.roadweaver$getSkipSamplingAboveY();
            assertTrue(skip >= -54 + 21, "skip " + skip);
            // High above the surface the aquifer gives the global fluid.
            assertEquals(picker.computeFluid(8, 300, 8), aquifer.roadweaver$computeFluid(8, 300, 8));

            // Sampling an open spot below the skip height fills the caches the accessors return.
            Aquifer.FluidStatus[] cache = aquifer.roadweaver$getAquiferCache();
            assertSame(cache, aquifer.roadweaver$getAquiferCache());
            chunk.aquifer().computeSubstance(8, 0, 8, -1.0D);
            int index = aquifer.roadweaver$getIndex(0, 0, 0);
            assertNotNull(cache[index]);
            assertTrue(aquifer.roadweaver$getAquiferLocationCache()[index] != 0L);
        }
    }
}
