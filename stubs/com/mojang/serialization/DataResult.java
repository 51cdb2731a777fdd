// Stand-in for Mojang DataFixerUpper's DataResult: a decoded or encoded value, or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An error here carries only a message, with no partial result and no lifecycle, unlike DFU's
 * DataResult.
 */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Optional<String> errorMessage() {
        return isSuccess() ? Optional.empty() : Optional.of(error.get());
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> mapper) {
        return isSuccess() ? success(mapper.apply(value)) : error(error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> mapper) {
        return isSuccess() ? mapper.apply(value) : error(error);
    }

    public R getOrThrow() {
        if (!isSuccess()) {
            throw new IllegalStateException(error.get());
        }
        return value;
    }
}
