// Stand-in for React Native's ReactPackage: React Native can't run on a JVM (its maps and events are native).
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import java.util.List;

/** What an app hands React Native: here only its view managers. */
public interface ReactPackage {
    /**
     * Unlike React Native's ReactPackage, it has no createNativeModules and lists
     * SimpleViewManagers only.
     */
    List<SimpleViewManager<?>> createViewManagers(ReactApplicationContext reactContext);
}
