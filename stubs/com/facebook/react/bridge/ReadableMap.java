// Stand-in for React Native's ReadableMap: React Native can't run on a JVM (its maps are native).
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);
}
