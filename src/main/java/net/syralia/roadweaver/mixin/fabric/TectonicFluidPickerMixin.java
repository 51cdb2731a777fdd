/*
 * Adds lava-level lookup to the noise chunk generator. When the constructor finishes, it records
 * the fluid picker supplier held at that moment. `roadweaver$lavaLevel` answers only while that
 * same supplier is still in the field and the given picker is the one it yields. Otherwise it
 * reports no level.
 */
package net.syralia.roadweaver.mixin.fabric;

import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.syralia.roadweaver.terrain.prediction.SeedFluidPickerAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NoiseBasedChunkGenerator.class)
abstract class TectonicFluidPickerMixin implements SeedFluidPickerAccess {

    @Shadow private Supplier<Aquifer.FluidPicker> globalFluidPicker;
    @Unique private Supplier<Aquifer.FluidPicker> roadweaver$tectonicPicker;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void roadweaver$captureTectonicPicker(CallbackInfo ci) {
        // Captured at constructor RETURN so that a later reassignment of `globalFluidPicker` can
        // be detected by the identity check below.
        roadweaver$tectonicPicker = globalFluidPicker;
    }

    @Override
    public OptionalInt roadweaver$lavaLevel(Aquifer.FluidPicker picker) {
        // Both checks are reference comparisons. If the supplier was swapped since construction,
        // or the caller passes a picker other than the current one, the result is empty rather
        // than a reading from an unknown picker.
        if (roadweaver$tectonicPicker != globalFluidPicker || globalFluidPicker.get() != picker) {
            return OptionalInt.empty();
        }
        // Sample the picker at the lowest possible Y to read its lava level.
        Aquifer.FluidStatus lava = picker.computeFluid(0, Integer.MIN_VALUE, 0);
        // Only a lava result yields a level; water or any other fluid type at the bottom gives
        // empty.
        return lava.fluidType().is(Blocks.LAVA) ? OptionalInt.of(lava.fluidLevel()) : OptionalInt.empty();
    }
}
