// Stand-in for Mojang DataFixerUpper's Codec: encodes a value into, and decodes it from, any DynamicOps format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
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

    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) {
            return DataResult.success(ops.createNumeric(value));
        }

        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    /** A list whose elements this codec encodes; decoding fails at the first element that fails. */
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> values) {
                List<T> encoded = new ArrayList<>();
                for (A value : values) {
                    DataResult<T> element = self.encodeStart(ops, value);
                    if (!element.isSuccess()) {
                        return element;
                    }
                    encoded.add(element.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(elements -> {
                    List<A> values = new ArrayList<>();
                    for (T element : elements) {
                        DataResult<A> value = self.parse(ops, element);
                        // Decoding stops at the first bad element and returns an error with no
                        // partial list, unlike DFU's list codec, which goes on through the rest
                        // and keeps the elements that did decode as a partial result.
                        if (!value.isSuccess()) {
                            return DataResult.error(() -> value.errorMessage().orElseThrow());
                        }
                        values.add(value.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(values));
                });
            }
        };
    }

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
        // This always writes the field, even when the value equals the default; DFU's version
        // leaves the field out in that case.
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), Optional::of);
    }
}
