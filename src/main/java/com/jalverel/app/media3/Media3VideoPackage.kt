/*
 * Builds a new Media3VideoViewManager on every call to createViewManagers and returns it as the
 * list's only entry, and ReactHost then picks it out of that list by name.
 */
package com.jalverel.app.media3

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager

/**
 * Hands Media3VideoViewManager to React Native, which finds it by its name.
 */
class Media3VideoPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<SimpleViewManager<*>> =
        listOf(Media3VideoViewManager())
}
