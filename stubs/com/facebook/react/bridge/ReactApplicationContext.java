// Stand-in for React Native's ReactApplicationContext: React Native can't run on a JVM.
package com.facebook.react.bridge;

import android.content.Context;

/** The context of the whole React Native instance, which the host tells of lifecycle changes. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
