// Stand-in for Minecraft's ContextMap: an immutable map from typed keys to values.
package net.minecraft.util.context;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ContextMap {
    public static final ContextMap EMPTY = new ContextMap(Map.of());
    private final Map<ContextKey<?>, Object> values;

    private ContextMap(Map<ContextKey<?>, Object> values) { this.values = values; }

    public static Builder builder() { return new Builder(); }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) { return (T) values.get(key); }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> values = new IdentityHashMap<>();

        public <T> Builder set(ContextKey<T> key, T value) {
            values.put(key, value);
            return this;
        }

        /**
         * Checks nothing, unlike the game's builder, which builds against a key set and throws
         * when a required key is missing.
         */
        public ContextMap build() { return new ContextMap(new IdentityHashMap<>(values)); }
    }
}
