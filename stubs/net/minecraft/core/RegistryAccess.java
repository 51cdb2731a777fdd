// Stand-in for Minecraft's RegistryAccess: the built-in world-generation registries, filled as their entries are created.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private final Map<ResourceKey<?>, Holder.Reference<?>> entries = new ConcurrentHashMap<>();

    private RegistryAccess() {}

    /** The first entry under a key stays registered. */
    public <T> Holder.Reference<T> register(ResourceKey<T> key, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        entries.putIfAbsent(key, holder);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
        return () -> entries.values().stream()
                .filter(holder -> holder.key().registry().equals(registry.identifier()))
                .map(holder -> (Holder.Reference<T>) holder);
    }
}
