// Stand-in for Mojang DataFixerUpper's MapCodec: encodes a value as fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /**
     * Reads a plain Map, unlike DataFixerUpper, which decodes from a MapLike.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields);

    /**
     * Writes into the given map and gives DataResult<Void>; DataFixerUpper's encode takes and
     * returns a RecordBuilder.
     */
    public abstract <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> fields);

    static <A> MapCodec<Optional<A>> field(Codec<A> codec, String name, boolean optional) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> fields) {
                T value = fields.get(name);
                if (value == null) {
                    return optional ? DataResult.success(Optional.empty())
                            : DataResult.error(() -> "No key " + name + " in " + fields.keySet());
                }
                return codec.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> DataResult<Void> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> fields) {
                if (value.isEmpty()) {
                    return DataResult.success(null);
                }
                return codec.encodeStart(ops, value.get()).map(encoded -> {
                    fields.put(name, encoded);
                    return null;
                });
            }
        };
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return self.decode(ops, fields).map(to);
            }

            @Override
            public <T> DataResult<Void> encode(B value, DynamicOps<T> ops, Map<String, T> fields) {
                return self.encode(from.apply(value), ops, fields);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
