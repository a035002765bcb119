// Stand-in for React Native's RCTEventEmitter: the JavaScript side that receives a view's events, which the
// host hands the context; nothing answers by itself.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
