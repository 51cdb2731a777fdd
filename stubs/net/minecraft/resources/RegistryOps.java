// Stand-in for Minecraft's RegistryOps: a format's DynamicOps used with registry access.
package net.minecraft.resources;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * Holds no registry lookup, unlike the game's RegistryOps, so it only forwards to the wrapped
 * format's ops.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    public RegistryOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    public T createString(String value) { return delegate.createString(value); }

    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    public T createNumeric(Number value) { return delegate.createNumeric(value); }

    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    public T createList(List<T> values) { return delegate.createList(values); }

    public DataResult<List<T>> getList(T input) { return delegate.getList(input); }

    public T createMap(Map<String, T> fields) { return delegate.createMap(fields); }

    public DataResult<Map<String, T>> getMap(T input) { return delegate.getMap(input); }
}
