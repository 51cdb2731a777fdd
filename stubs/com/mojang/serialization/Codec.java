// Stand-in for Mojang DataFixerUpper's Codec: encodes a value into, and decodes it from, any DynamicOps format.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B value) {
                return self.encodeStart(ops, from.apply(value));
            }

            @Override
            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    /** A required field of a record. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(this, name, false).xmap(Optional::get, Optional::of);
    }

    /** A field that is written only when present; absent reads as empty. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(this, name, true);
    }

    /** A field that reads as {@code defaultValue} when absent. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), Optional::of);
    }
}
