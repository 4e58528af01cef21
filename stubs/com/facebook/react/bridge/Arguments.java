/*
 * Plain stand-in for React Native's Arguments: maps and arrays held in Java collections, which
 * print their contents.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Arguments {
    static class JavaMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override
        public String getString(String name) {
            return (String) get(name);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }
    }

    static class JavaArray extends ArrayList<Object> implements WritableArray {
        @Override
        public void pushMap(ReadableMap map) {
            add(map);
        }
    }

    public static WritableMap createMap() {
        return new JavaMap();
    }

    public static WritableArray createArray() {
        return new JavaArray();
    }
}
