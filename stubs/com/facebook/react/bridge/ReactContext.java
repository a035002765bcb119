// Stand-in for React Native's ReactContext: React Native can't run on a JVM (its JavaScript side least of all).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    // Listeners may remove themselves while they are told (release() does on host destroy).
    private final Set<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        listeners.remove(listener);
    }

    /** The JavaScript side that receives calls to type, as the host set it; null before. */
    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }

    /** The host's part: hands the JavaScript side of type. */
    public <T> void setJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The host's part: the activity resumed. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : listeners) {
            listener.onHostResume();
        }
    }

    /** The host's part: the activity paused. */
    public void onHostPause() {
        for (LifecycleEventListener listener : listeners) {
            listener.onHostPause();
        }
    }

    /** The host's part: the activity is destroyed. */
    public void onHostDestroy() {
        for (LifecycleEventListener listener : listeners) {
            listener.onHostDestroy();
        }
        currentActivity = null;
    }
}
