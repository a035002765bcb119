// Stand-in for React Native's SimpleViewManager: React Native can't run on a JVM. Besides what a manager
// overrides, it holds the host's part: creating a view with its tag and setting props by name.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class SimpleViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T view, int commandId, ReadableArray args) {
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    /** The host's part: a new view whose id is the tag that JavaScript knows it by. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    /**
     * The host's part: calls the setter of the prop named name with value, a JavaScript number
     * taken as the setter's type; a null value, a removed prop, gives it the annotation's default.
     */
    public void updateProperty(T view, String name, Object value) {
        for (Method setter : getClass().getMethods()) {
            ReactProp prop = setter.getAnnotation(ReactProp.class);
            if (prop == null || !prop.name().equals(name)) {
                continue;
            }
            Class<?> type = setter.getParameterTypes()[1];
            Object arg = value;
            if (type == boolean.class) {
                arg = value == null ? prop.defaultBoolean() : value;
            } else if (type == float.class) {
                arg = value == null ? prop.defaultFloat() : ((Number) value).floatValue();
            } else if (type == int.class) {
                arg = value == null ? prop.defaultInt() : ((Number) value).intValue();
            }
            try {
                setter.invoke(this, view, arg);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
            return;
        }
        // An unknown prop throws here; React Native's manager skips a prop it has no setter for.
        throw new IllegalArgumentException(getName() + " has no prop " + name);
    }
}
