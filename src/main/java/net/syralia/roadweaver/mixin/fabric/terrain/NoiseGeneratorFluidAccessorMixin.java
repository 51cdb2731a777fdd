/*
 * Hands out the noise chunk generator's fluid pickers through `SeedFluidPickerAccess`. One method
 * returns the picker its global supplier currently yields. The other returns a picker built by
 * vanilla code from a given set of generator settings.
 */
package net.syralia.roadweaver.mixin.fabric.terrain;

import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.syralia.roadweaver.terrain.prediction.SeedFluidPickerAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(NoiseBasedChunkGenerator.class)
abstract class NoiseGeneratorFluidAccessorMixin implements SeedFluidPickerAccess {

    @Shadow @Final private Supplier<Aquifer.FluidPicker> globalFluidPicker;
    @Shadow private static Aquifer.FluidPicker createFluidPicker(NoiseGeneratorSettings settings) {
        // This body never runs; Mixin binds calls to the target class's own static method, and the
        // throw only satisfies the compiler.
        throw new AssertionError();
    }

    @Override
    public Aquifer.FluidPicker roadweaver$fluidPicker() {
        // The supplier is read on each call, so the result follows whatever supplier the field
        // holds at that time.
        return globalFluidPicker.get();
    }

    @Override
    public Aquifer.FluidPicker roadweaver$vanillaPicker(NoiseGeneratorSettings settings) {
        // Builds a picker from the settings passed in, independent of the generator's current
        // supplier.
        return createFluidPicker(settings);
    }
}
