// Stand-in for DataFixerUpper's DynamicOps: how a Codec builds and reads one data format (e.g. NBT).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createNumeric(Number value);



    T createList(List<T> values);

    /** A map with string keys, in the given order. */
    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);


    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
