/*
 * Exposes Media3VideoView to React Native under the name "Media3VideoView", creating one instance
 * per mounted component. Each JS prop reaches the view through its own annotated setter. When a
 * prop is unset, React Native passes the annotation's default value instead. Commands work in two
 * steps: getCommandsMap maps JS command names to integer IDs from the companion object, and
 * receiveCommand dispatches on those IDs. getExportedCustomDirectEventTypeConstants registers the
 * direct event names that JS handlers can subscribe to.
 */
package com.jalverel.app.media3

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class Media3VideoViewManager : SimpleViewManager<Media3VideoView>() {

    override fun getName() = "Media3VideoView"

    override fun createViewInstance(reactContext: ThemedReactContext): Media3VideoView {
        return Media3VideoView(reactContext)
    }

    // ---- Props ----

    @ReactProp(name = "source")
    fun setSource(view: Media3VideoView, source: ReadableMap?) {
        // The view is only updated when the map has a "uri" key. A null map, or one without that
        // key, leaves the current source in place.
        if (source != null && source.hasKey("uri")) {
            view.setSource(source.getString("uri"))
        }
    }

    /**
     * Because the default is true, removing the prop from JS pauses playback rather than resuming
     * it.
     */
    @ReactProp(name = "paused", defaultBoolean = true)
    fun setPaused(view: Media3VideoView, paused: Boolean) {
        view.setPaused(paused)
    }

    @ReactProp(name = "muted", defaultBoolean = false)
    fun setMuted(view: Media3VideoView, muted: Boolean) {
        view.setMuted(muted)
    }

    @ReactProp(name = "volume", defaultFloat = 1.0f)
    fun setVolume(view: Media3VideoView, volume: Float) {
        view.setVolume(volume)
    }

    @ReactProp(name = "repeat", defaultBoolean = false)
    fun setRepeat(view: Media3VideoView, repeat: Boolean) {
        view.setRepeat(repeat)
    }

    @ReactProp(name = "resizeMode")
    fun setResizeMode(view: Media3VideoView, resizeMode: String?) {
        // A null or removed resizeMode is forwarded as "cover".
        view.setResizeMode(resizeMode ?: "cover")
    }

    @ReactProp(name = "hideShutterView", defaultBoolean = true)
    fun setHideShutterView(view: Media3VideoView, hide: Boolean) {
        view.setHideShutterView(hide)
    }

    @ReactProp(name = "progressUpdateInterval", defaultInt = 250)
    fun setProgressUpdateInterval(view: Media3VideoView, interval: Int) {
        // The Int from JS is widened to Long for the view; it is 250 when the prop is unset.
        view.setProgressUpdateInterval(interval.toLong())
    }

    @ReactProp(name = "bufferConfig")
    fun setBufferConfig(view: Media3VideoView, bufferConfig: ReadableMap?) {
        // The map is passed through unchanged, including null when the prop is cleared, so the
        // view must handle a missing config.
        view.setBufferConfig(bufferConfig)
    }

    @ReactProp(name = "playInBackground", defaultBoolean = false)
    fun setPlayInBackground(view: Media3VideoView, play: Boolean) {
        view.setPlayInBackground(play)
    }

    @ReactProp(name = "preventsDisplaySleepDuringVideoPlayback", defaultBoolean = true)
    fun setPreventsDisplaySleep(view: Media3VideoView, prevent: Boolean) {
        view.setPreventsDisplaySleep(prevent)
    }

    @ReactProp(name = "rate", defaultFloat = 1.0f)
    fun setPlaybackRate(view: Media3VideoView, rate: Float) {
        view.setPlaybackRate(rate)
    }

    @ReactProp(name = "audioOnly", defaultBoolean = false)
    fun setAudioOnly(view: Media3VideoView, audioOnly: Boolean) {
        view.setAudioOnly(audioOnly)
    }

    @ReactProp(name = "fullscreen", defaultBoolean = false)
    fun setFullscreen(view: Media3VideoView, fullscreen: Boolean) {
        view.setFullscreen(fullscreen)
    }

    // MARK: - 控制条显示

    @ReactProp(name = "controls", defaultBoolean = false)
    fun setControls(view: Media3VideoView, controls: Boolean) {
        view.setControls(controls)
    }

    // MARK: - 立体声声道平衡

    @ReactProp(name = "stereoPan", defaultFloat = 0.0f)
    fun setStereoPan(view: Media3VideoView, stereoPan: Float) {
        view.setStereoPan(stereoPan)
    }

    // ---- Commands ----

    override fun getCommandsMap(): Map<String, Int> {
        // These names are what JS dispatches; each ID must equal the constant matched in
        // receiveCommand, or the command is silently ignored.
        return MapBuilder.of(
            "seek", COMMAND_SEEK,
            "forcePlay", COMMAND_FORCE_PLAY,
            "forceStartVideo", COMMAND_FORCE_START_VIDEO,
            "resetPlayer", COMMAND_RESET_PLAYER,
            "prepareForScreenExit", COMMAND_PREPARE_FOR_SCREEN_EXIT
        )
    }

    override fun receiveCommand(view: Media3VideoView, commandId: Int, args: ReadableArray?) {
        // An ID with no matching branch does nothing.
        when (commandId) {
            COMMAND_SEEK -> {
                // A seek with null or empty args is dropped instead of failing on getDouble(0).
                if (args != null && args.size() > 0) {
                    val seconds = args.getDouble(0)
                    // JS sends seconds and the view takes milliseconds. For example, 12.5 s
                    // becomes 12500; toLong truncates, so 0.0009 s becomes 0.
                    view.seekTo((seconds * 1000).toLong())
                }
            }
            COMMAND_FORCE_PLAY -> view.forcePlay()
            COMMAND_FORCE_START_VIDEO -> view.forceStartVideo()
            COMMAND_RESET_PLAYER -> view.resetPlayer()
            COMMAND_PREPARE_FOR_SCREEN_EXIT -> view.prepareForScreenExit()
        }
    }

    // ---- Event types ----

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        // Each event is registered as a direct event whose registrationName equals its key, so a
        // JS prop with the same name receives it.
        return MapBuilder.builder<String, Any>()
            .put("onLoad", MapBuilder.of("registrationName", "onLoad"))
            .put("onProgress", MapBuilder.of("registrationName", "onProgress"))
            .put("onEnd", MapBuilder.of("registrationName", "onEnd"))
            .put("onError", MapBuilder.of("registrationName", "onError"))
            .put("onVideoLoadStart", MapBuilder.of("registrationName", "onVideoLoadStart"))
            .put("onVideoLoad", MapBuilder.of("registrationName", "onVideoLoad"))
            .put("onVideoError", MapBuilder.of("registrationName", "onVideoError"))
            .put("onVideoProgress", MapBuilder.of("registrationName", "onVideoProgress"))
            .put("onVideoSeek", MapBuilder.of("registrationName", "onVideoSeek"))
            .put("onVideoEnd", MapBuilder.of("registrationName", "onVideoEnd"))
            .put("onPlaybackStalled", MapBuilder.of("registrationName", "onPlaybackStalled"))
            .put("onPlaybackResume", MapBuilder.of("registrationName", "onPlaybackResume"))
            .put("onReadyForDisplay", MapBuilder.of("registrationName", "onReadyForDisplay"))
            .build()
    }

    companion object {
        /**
         * The IDs must stay distinct, since receiveCommand's when matches the first equal branch.
         */
        const val COMMAND_SEEK = 1
        const val COMMAND_FORCE_PLAY = 2
        const val COMMAND_FORCE_START_VIDEO = 3
        const val COMMAND_RESET_PLAYER = 4
        const val COMMAND_PREPARE_FOR_SCREEN_EXIT = 5
    }
}
