// Stand-in for React Native's WritableMap: React Native can't run on a JVM (its maps are native).
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putMap(String key, ReadableMap value);
}
