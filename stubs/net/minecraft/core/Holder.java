// Stand-in for Minecraft's Holder: a value, possibly named by a registry key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    /**
     * Tests the key's path only; Minecraft checks tags bound to the holder.
     */
    default boolean is(TagKey<T> tag) { return unwrapKey().map(key -> tag.contains(key.identifier().getPath())).orElse(false); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
