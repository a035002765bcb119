// Stand-in for React Native's ReadableArray: React Native can't run on a JVM (its arrays are native).
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    double getDouble(int index);
}
