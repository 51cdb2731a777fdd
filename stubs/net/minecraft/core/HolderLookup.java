// Stand-in for Minecraft's HolderLookup: read access to registries and their entries.
package net.minecraft.core;

import java.util.stream.Stream;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry);

        /**
         * Drops the provider; Minecraft's ops keep it for registry lookups.
         */
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return new RegistryOps<>(ops); }
    }

    interface RegistryLookup<T> {
        Stream<Holder.Reference<T>> listElements();
    }
}
