/*
 * Plays React Native's host for one Media3VideoView under Robolectric. The constructor registers a
 * decoder, installs an emitter that records every event and passes it to onEvent, and resumes the
 * host. It then creates the view with tag TAG through the manager found by name, makes the view
 * the activity's content and gives it a surface. prop, source and command drive the view by name,
 * and count and last read the events back. idleUntil and idleFor advance the main looper in 10 ms
 * steps, each with 1 ms of real sleep.
 */
package com.jalverel.app.media3

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import android.view.View
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

/**
 * React Native's part, as its stand-in lets the example and the tests play it: the app's package
 * hands over its managers, "Media3VideoView" is found by name, a view is created in an activity,
 * props and commands go in by name and every event comes back. Also the device's part that
 * Robolectric lacks: an H.264 decoder and a laid-out surface.
 */
class ReactHost(private val onEvent: (String, Map<*, *>) -> Unit = { _, _ -> }) {
    // setup() runs the activity through create, start and resume, so it has a window for
    // setContentView.
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val reactContext = ReactApplicationContext(activity.application)
    // Every event in arrival order, as name and payload; count and last scan it.
    val events = mutableListOf<Pair<String, Map<*, *>>>()

    @Suppress("UNCHECKED_CAST")
    val manager = Media3VideoPackage().createViewManagers(reactContext)
        .first { it.name == "Media3VideoView" } as SimpleViewManager<View>
    val view: Media3VideoView

    init {
        // Runs first, clearing what an earlier host left in Robolectric's static codec lists and
        // in Media3's decoder cache.
        offerDecoder()
        reactContext.setJSModule(RCTEventEmitter::class.java, RCTEventEmitter { tag, name, event ->
            check(tag == TAG) { "event $name for tag $tag" }
            // The payload is the LinkedHashMap behind Arguments' maps, so it can be kept and read
            // as a Map.
            events += name to event as Map<*, *>
            onEvent(name, event)
        })
        // Resumed before the view exists, so currentActivity is set when the view is built;
        // addLifecycleEventListener only adds, so the view hears no resume from this call.
        reactContext.onHostResume(activity)
        view = manager.createView(TAG, ThemedReactContext(reactContext, activity)) as Media3VideoView
        // Puts the view in the window, so removing it later detaches it, as the detach test does.
        activity.setContentView(view)
        // The window never lays the TextureView out under Robolectric, so the surface is handed
        // over by hand.
        giveSurface()
    }

    // A null value makes updateProperty use the ReactProp default for boolean, float and int
    // setters.
    fun prop(name: String, value: Any?) = manager.updateProperty(view, name, value)

    fun source(path: String) = prop("source", Arguments.createMap().apply { putString("uri", path) })

    // An unknown name throws NullPointerException from the !!, and each argument is read back as a
    // double.
    fun command(name: String, vararg args: Number) =
        manager.receiveCommand(view, manager.commandsMap[name]!!, Arguments.fromList(args.toList()))

    fun count(name: String) = events.count { it.first == name }

    // Throws NoSuchElementException when no event of that name has come.
    fun last(name: String) = events.last { it.first == name }.second

    /** The player's TextureView: resetPlayer swaps it for a new one. */
    val texture get() = view.getChildAt(0) as TextureView

    /** What a window does for a TextureView that it lays out: it gets a surface. */
    fun giveSurface() = texture.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(1), 64, 36)

    /** Lets time pass on the main thread until [done] holds; the player's own thread is real. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // The timeout is measured in real time, not looper time, and done is checked before every
        // step, so a condition that already holds returns at once.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; events: ${events.map { it.first }}" }
            step()
        }
    }

    /** Lets [ms] of time pass in small steps, so that the player's thread keeps up. */
    fun idleFor(ms: Long) = repeat((ms / 10).toInt()) { step() }

    private fun step() {
        // Runs the main-looper tasks due within the next 10 ms of looper time, and the real 1 ms
        // sleep lets the player's thread post its results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }

    companion object {
        /**
         * The id every view gets, which the emitter's check expects.
         */
        const val TAG = 7

        /** A device's H.264 decoder: frames go to the surface, so their bytes don't matter. */
        fun offerDecoder() {
            // All three are static, so each host starts with only this decoder and no decoder info
            // cached before it.
            ShadowMediaCodecList.reset()
            ShadowMediaCodec.clearCodecs()
            MediaCodecUtil.clearDecoderInfoCache()
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
            // High profile at level 5.2 is declared so that Media3's profile and level check finds
            // a match for the clip.
            val level = CodecProfileLevel().apply {
                profile = CodecProfileLevel.AVCProfileHigh
                level = CodecProfileLevel.AVCLevel52
            }
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName("fake.avc.decoder").setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(arrayOf(level))
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
                ).build()
            )
            // Input and output buffers of 65536 bytes each; the codec callback writes nothing.
            ShadowMediaCodec.addDecoder("fake.avc.decoder", ShadowMediaCodec.CodecConfig(65536, 65536) { _, _ -> })
        }
    }
}
