// Stand-in for Mojang DataFixerUpper's JsonOps: the DynamicOps of Gson's JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // Only JSON strings pass here; DFU's JsonOps also reads a number primitive as its string
        // form.
        return input instanceof JsonPrimitive p && p.isString()
                ? DataResult.success(p.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // Only number primitives pass here; DFU's JsonOps also reads a boolean as 1 or 0.
        return input instanceof JsonPrimitive p && p.isNumber()
                ? DataResult.success(p.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (!(input instanceof JsonArray array)) {
            return DataResult.error(() -> "Not a list: " + input);
        }
        List<JsonElement> values = new ArrayList<>();
        array.forEach(values::add);
        return DataResult.success(values);
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> fields) {
        JsonObject object = new JsonObject();
        fields.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, JsonElement> fields = new LinkedHashMap<>();
        object.entrySet().forEach(e -> fields.put(e.getKey(), e.getValue()));
        return DataResult.success(fields);
    }
}
