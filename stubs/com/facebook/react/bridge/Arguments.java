// Stand-in for React Native's Arguments: React Native's maps are native and can't load on a JVM, so one plain
// map stands behind ReadableMap and WritableMap.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.List;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new PlainMap();
    }

    /** The host's part: the arguments of a command as JavaScript sends them. */
    public static ReadableArray fromList(List<? extends Number> list) {
        return new ReadableArray() {
            @Override
            public int size() {
                return list.size();
            }

            @Override
            public double getDouble(int index) {
                return list.get(index).doubleValue();
            }
        };
    }

    /** A java.util.Map too, so the host can read and print what a view sends. */
    private static final class PlainMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override
        public boolean hasKey(String name) {
            return containsKey(name);
        }

        @Override
        public String getString(String name) {
            return (String) get(name);
        }

        @Override
        public int getInt(String name) {
            // A missing key throws NullPointerException here, where React Native throws
            // NoSuchKeyException.
            return ((Number) get(name)).intValue();
        }

        @Override
        public void putDouble(String key, double value) {
            put(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            put(key, value);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            put(key, value);
        }

        @Override
        public void putMap(String key, ReadableMap value) {
            put(key, value);
        }
    }
}
