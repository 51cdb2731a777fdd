/*
 * Data-generation provider that copies every entry of the placed-feature registry lookup into the
 * generated dynamic-registry output.
 */
package net.syralia.roadweaver.datagen;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.fabricmc.fabric.api.datagen.v1.provider.FabricDynamicRegistryProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;

public class ModWorldGenerator extends FabricDynamicRegistryProvider {
    public ModWorldGenerator(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        super(output, registriesFuture);
    }

    @Override
    protected void configure(HolderLookup.Provider registries, Entries entries) {
        // lookupOrThrow fails if the supplied lookup has no placed-feature registry, stopping this
        // provider instead of writing nothing.
        entries.addAll(registries.lookupOrThrow(Registries.PLACED_FEATURE));
    }

    @Override
    public String getName() {
        // Label the data generator uses to identify this provider.
        return "Fabric Dynamic Registry Provider";
    }
}
