/*
 * Exposes private members of the noise-based aquifer through `SeedAquiferAccess`: the
 * skip-sampling height, the location and fluid-status caches, and the index and fluid-computation
 * methods. Mixin generates the bodies of these accessors and invokers, which is why the methods
 * stay abstract.
 */
package net.syralia.roadweaver.mixin.fabric.terrain;

import net.minecraft.world.level.levelgen.Aquifer;
import net.syralia.roadweaver.terrain.prediction.SeedAquiferAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Aquifer.NoiseBasedAquifer.class)
abstract class NoiseBasedAquiferMixin implements SeedAquiferAccess {

    @Accessor("skipSamplingAboveY") @Override public abstract int roadweaver$getSkipSamplingAboveY();
    @Invoker("getIndex") @Override public abstract int roadweaver$getIndex(int blockX, int blockY, int blockZ);
    /**
     * Returns the aquifer's own array reference, so writes through it change the aquifer's cache.
     */
    @Accessor("aquiferLocationCache") @Override public abstract long[] roadweaver$getAquiferLocationCache();
    @Accessor("aquiferCache") @Override public abstract Aquifer.FluidStatus[] roadweaver$getAquiferCache();
    /**
     * Calls the aquifer's real fluid computation for one block position.
     */
    @Invoker("computeFluid") @Override public abstract Aquifer.FluidStatus roadweaver$computeFluid(int blockX, int blockY, int blockZ);
}
