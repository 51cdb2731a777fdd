// Stand-in for Mojang DataFixerUpper's DynamicOps: builds and reads one serialized format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createList(List<T> values);

    DataResult<List<T>> getList(T input);

    /** Field order is kept. */
    T createMap(Map<String, T> fields);

    DataResult<Map<String, T>> getMap(T input);
}
