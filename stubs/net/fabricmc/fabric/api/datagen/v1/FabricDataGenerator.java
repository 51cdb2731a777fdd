// Stand-in for Fabric API's FabricDataGenerator: packs of data providers that write into one output folder.
package net.fabricmc.fabric.api.datagen.v1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.datagen.v1.provider.FabricDynamicRegistryProvider;
import net.minecraft.core.HolderLookup;

/**
 * Holds packs of dynamic-registry providers that share one output folder and one registries
 * future; run drives each provider in pack order, joining each before the next, and returns its
 * files by provider name, whereas Fabric API's generator takes any data provider and returns
 * nothing.
 */
public final class FabricDataGenerator {
    private final Path outputFolder;
    private final CompletableFuture<HolderLookup.Provider> registriesFuture;
    private final List<Pack> packs = new ArrayList<>();

    public FabricDataGenerator(Path outputFolder, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        this.outputFolder = outputFolder;
        this.registriesFuture = registriesFuture;
    }

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    /** Runs every pack's providers in order; returns the files each provider wrote, by the provider's name. */
    public Map<String, List<Path>> run() {
        Map<String, List<Path>> written = new LinkedHashMap<>();
        for (Pack pack : packs) {
            for (FabricDynamicRegistryProvider provider : pack.providers) {
                written.computeIfAbsent(provider.getName(), name -> new ArrayList<>()).addAll(provider.run().join());
            }
        }
        return written;
    }

    public final class Pack {
        private final FabricPackOutput output = new FabricPackOutput(outputFolder);
        private final List<FabricDynamicRegistryProvider> providers = new ArrayList<>();

        public <T extends FabricDynamicRegistryProvider> T addProvider(RegistryDependentFactory<T> factory) {
            T provider = factory.create(output, registriesFuture);
            providers.add(provider);
            return provider;
        }

        @FunctionalInterface
        public interface RegistryDependentFactory<T extends FabricDynamicRegistryProvider> {
            T create(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture);
        }
    }
}
