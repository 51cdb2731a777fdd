// Stand-in for Fabric API's FabricDynamicRegistryProvider: writes dynamic-registry entries as JSON files of a data pack.
package net.fabricmc.fabric.api.datagen.v1.provider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.fabricmc.fabric.api.datagen.v1.FabricPackOutput;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;

/**
 * Once the registries future completes, collects entries, sorts them by registry and then by id,
 * and writes each through a WORLDGEN_REGISTRIES element codec, so any other registry throws. Files
 * are written directly, with no cached output, and run returns them; Fabric API instead writes
 * through the game's cached output.
 */
public abstract class FabricDynamicRegistryProvider {
    private final FabricPackOutput output;
    private final CompletableFuture<HolderLookup.Provider> registriesFuture;

    public FabricDynamicRegistryProvider(FabricPackOutput output, CompletableFuture<HolderLookup.Provider> registriesFuture) {
        this.output = output;
        this.registriesFuture = registriesFuture;
    }

    protected abstract void configure(HolderLookup.Provider registries, Entries entries);

    public abstract String getName();

    /**
     * Once the registries are there: collects the entries, encodes each through its registry's element codec and writes
     * it to {@code data/<namespace>/<registry path>/<path>.json}; returns the files written.
     */
    public CompletableFuture<List<Path>> run() {
        return registriesFuture.thenApply(registries -> {
            Entries entries = new Entries();
            configure(registries, entries);
            RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
            entries.entries.sort(Comparator.comparing((Holder.Reference<?> entry) -> entry.key().registry())
                    .thenComparing(entry -> entry.key().identifier()));
            List<Path> written = new ArrayList<>();
            for (Holder.Reference<?> entry : entries.entries) written.add(write(ops, entry));
            return written;
        });
    }

    private <T> Path write(RegistryOps<JsonElement> ops, Holder.Reference<T> entry) {
        Identifier registry = entry.key().registry(), id = entry.key().identifier();
        JsonElement json = elementCodec(entry).encodeStart(ops, entry.value()).getOrThrow();
        Path file = output.getOutputFolder().resolve("data").resolve(id.namespace()).resolve(registry.getPath())
                .resolve(id.getPath() + ".json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    private static <T> Codec<T> elementCodec(Holder.Reference<T> entry) {
        for (RegistryDataLoader.RegistryData<?> data : RegistryDataLoader.WORLDGEN_REGISTRIES) {
            if (data.key().identifier().equals(entry.key().registry())) return (Codec<T>) data.elementCodec();
        }
        throw new IllegalArgumentException("Not a dynamic registry: " + entry.key().registry());
    }

    /** The entries the provider writes. */
    public static final class Entries {
        private final List<Holder.Reference<?>> entries = new ArrayList<>();

        public <T> void addAll(HolderLookup.RegistryLookup<T> registry) {
            registry.listElements().forEach(entries::add);
        }
    }
}
