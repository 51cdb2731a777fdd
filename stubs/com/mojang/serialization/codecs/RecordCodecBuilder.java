// Stand-in for Mojang DataFixerUpper's RecordCodecBuilder: a record codec built from field codecs and getters.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        MapCodec<O> record = builder.apply(new Instance<>()).field;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, O value) {
                Map<String, T> fields = new LinkedHashMap<>();
                return record.encode(value, ops, fields).map(ignored -> ops.createMap(fields));
            }

            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> record.decode(ops, fields));
            }
        };
    }

    @FunctionalInterface
    public interface Function4<A, B, C, D, R> {
        R apply(A a, B b, C c, D d);
    }

    /**
     * Only groups of two and four fields exist here, while DFU offers groups of one to sixteen.
     */
    public static final class Instance<O> {
        public <A, B> Group2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            return new Group2<>(List.of(a, b));
        }

        public <A, B, C, D> Group4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                                                         RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) {
            return new Group4<>(List.of(a, b, c, d));
        }
    }

    public record Group2<O, A, B>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<A, B, O> function) {
            return combine(fields, v -> function.apply((A) v[0], (B) v[1]));
        }
    }

    public record Group4<O, A, B, C, D>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<A, B, C, D, O> function) {
            return combine(fields, v -> function.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3]));
        }
    }

    /** Decodes every field in order, then builds the record; encodes each field from its getter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <O> RecordCodecBuilder<O, O> combine(List<RecordCodecBuilder<O, ?>> fields,
                                                        Function<Object[], O> constructor) {
        MapCodec<O> record = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> value = fields.get(i).field.decode(ops, input);
                    // Decoding stops at the first field that fails and reports only its message;
                    // DFU goes on and joins the errors of every failing field.
                    if (!value.isSuccess()) {
                        return DataResult.error(() -> value.errorMessage().orElseThrow());
                    }
                    values[i] = value.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<Void> encode(O value, DynamicOps<T> ops, Map<String, T> output) {
                for (RecordCodecBuilder field : fields) {
                    DataResult<Void> result = field.field.encode(field.getter.apply(value), ops, output);
                    if (!result.isSuccess()) {
                        return result;
                    }
                }
                return DataResult.success(null);
            }
        };
        return new RecordCodecBuilder<>(record, Function.identity());
    }
}
