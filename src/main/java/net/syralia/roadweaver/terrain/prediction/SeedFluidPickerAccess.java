/*
 * Exposes the active fluid picker, a vanilla picker built from noise settings, and a lava level
 * that is empty unless overridden.
 */
package net.syralia.roadweaver.terrain.prediction;

import java.util.OptionalInt;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public interface SeedFluidPickerAccess {
    Aquifer.FluidPicker roadweaver$fluidPicker();
    Aquifer.FluidPicker roadweaver$vanillaPicker(NoiseGeneratorSettings settings);

    default OptionalInt roadweaver$lavaLevel(Aquifer.FluidPicker picker) {
        return OptionalInt.empty();
    }
}
