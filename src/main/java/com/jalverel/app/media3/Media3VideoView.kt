/*
 * Hosts an ExoPlayer inside a FrameLayout, draws its video into a child TextureView and reports
 * playback to React Native as view events. Prop setters store their value in fields and push it to
 * the player only once mediaPlayerValid is set; applyModifiers pushes every stored value again. A
 * new source goes through setSource or setSrcFastSwitch, which hide the view, load the item and
 * prepare it. When the listener sees STATE_READY it sets mediaPlayerValid, sends the load events,
 * reveals the view, reapplies the modifiers and starts a progress loop on the main looper. Host
 * lifecycle callbacks pause and resume playback, release tears the player down, and resetPlayer
 * builds a fresh one.
 */
package com.jalverel.app.media3

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter

@UnstableApi
class Media3VideoView(context: Context) : FrameLayout(context), LifecycleEventListener {

    /**
     * The getter casts on every access, so a context that is not a ReactContext throws on the
     * first use, which is already in init.
     */
    private val reactContext: ReactContext
        get() = context as ReactContext

    /**
     * Null before setup and after release; calls go through ?. so methods called on a released
     * view change no player.
     */
    private var player: ExoPlayer? = null
    private var textureView: TextureView? = null
    private var mediaPlayerValid = false // True if mediaPlayer is prepared/usable
    private var videoUri: String? = null
    private var isCompleted = false
    /**
     * Starts true, so nothing plays until setPaused(false) arrives.
     */
    private var isPaused = true
    private var isMuted = false
    private var volume = 1.0f
    private var isRepeat = false
    private var resizeMode = "cover"
    private var hideShutterView = true // Default to hiding shutter
    private var progressUpdateInterval: Long = 250 // ms
    private var preventsDisplaySleep = true
    private var playInBackground = false
    /**
     * Set only by onHostPause; while true the progress loop stops at its next tick.
     */
    private var backgroundPaused = false
    private var isFullscreen = false
    private var useNativeControls = false
    private var rate = 1.0f
    /**
     * The last speed actually given to the player, kept apart from rate, which may be stored while
     * paused and applied later.
     */
    private var activeRate = 1.0f
    /**
     * Caps postDelayedRetry at one attempt; reset on STATE_READY and in resetPlayer.
     */
    private var retryCount = 0

    /**
     * Read only when setupPlayer builds the load control, so later changes reach only the next
     * player built, for example by resetPlayer.
     */
    private var minBufferMs = 7500
    private var maxBufferMs = 15000
    private var bufferForPlaybackMs = 5000
    private var bufferForPlaybackAfterRebufferMs = 7500

    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself only while all five conditions hold; once any fails the chain stops and only
     * startProgressReporting starts it again. Example: a position of 12340 ms is sent as
     * currentTime 12.34.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (mediaPlayerValid && player != null && !isCompleted && !isPaused && !backgroundPaused) {
                val currentPos = player?.currentPosition ?: 0L
                val bufferedPos = player?.bufferedPosition ?: 0L
                val duration = player?.duration ?: 0L

                val event = Arguments.createMap()
                val currentTimeSec = currentPos / 1000.0
                val playableDurationSec = bufferedPos / 1000.0
                val seekableDurationSec = duration / 1000.0

                event.putDouble("currentTime", currentTimeSec)
                event.putDouble("playableDuration", playableDurationSec)
                event.putDouble("seekableDuration", seekableDurationSec)
                sendEvent("onProgress", event)

                // The same three values go out a second time under another event name, in a
                // separately built map.
                val videoEvent = Arguments.createMap()
                videoEvent.putDouble("currentTime", currentTimeSec)
                videoEvent.putDouble("playableDuration", playableDurationSec)
                videoEvent.putDouble("seekableDuration", seekableDurationSec)
                sendEvent("onVideoProgress", videoEvent)
                progressHandler.postDelayed(this, progressUpdateInterval)
            }
        }
    }

    /**
     * The lifecycle listener is registered before the player is built; the view is made
     * non-focusable so it does not take key focus.
     */
    init {
        reactContext.addLifecycleEventListener(this)
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        isFocusable = false
        isFocusableInTouchMode = false
        setupPlayer()
    }

    private fun setupPlayer() {
        // Does nothing while a player exists. If building throws, the exception is only printed,
        // and if that happens before the player is assigned, player stays null.
        if (player == null) {
            try {
                // Decoder fallback lets ExoPlayer try another decoder when the first fails to
                // initialise; extension renderers are used when present.
                val renderersFactory = DefaultRenderersFactory(context)
                    .setMediaCodecSelector(MediaCodecSelector.DEFAULT)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                    .setEnableDecoderFallback(true)

                // Disable audio offload where the API exists (looked up by reflection)
                try {
                    // On builds without this method getMethod throws, and the catch only logs, so
                    // setup goes on either way.
                    DefaultRenderersFactory::class.java
                        .getMethod("setEnableAudioOffload", Boolean::class.javaPrimitiveType)
                        .invoke(renderersFactory, false)
                    Log.i("Media3VideoView", "Audio offload disabled")
                } catch (e: Exception) {
                    Log.i("Media3VideoView", "Audio offload disable API not available")
                }

                // The allocator hands out 16384-byte segments. With the defaults, playback starts
                // after 5000 ms is buffered, or 7500 ms after a rebuffer, and loading continues up
                // to 15000 ms. The builder rejects values where a playback threshold exceeds the
                // minimum or the minimum exceeds the maximum; that exception lands in the outer
                // catch.
                val loadControl = DefaultLoadControl.Builder()
                    .setAllocator(DefaultAllocator(true, 16384))
                    .setBufferDurationsMs(
                        minBufferMs,           // Minimum buffer to maintain
                        maxBufferMs,           // Maximum buffer
                        bufferForPlaybackMs,   // Buffer before starting
                        bufferForPlaybackAfterRebufferMs  // Buffer after rebuffer
                    )
                    .setTargetBufferBytes(C.LENGTH_UNSET)  // No byte target; buffering is time-based
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build()
                Log.d("Media3VideoView", "LoadControl configured: min=${minBufferMs} ms, max=${maxBufferMs} ms")

                // Frame rate changes are asked of the display only when they can happen without a
                // visible interruption.
                player = ExoPlayer.Builder(context)
                    .setRenderersFactory(renderersFactory)
                    .setLoadControl(loadControl)
                    .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS)
                    .build()

                // Set AudioAttributes so sound plays on the media stream
                try {
                    // With handleAudioFocus true, the player requests audio focus when it plays
                    // and reacts itself when focus is lost.
                    player?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build(),
                        /* handleAudioFocus = */ true
                    )
                } catch (t: Throwable) {
                    Log.w("Media3VideoView", "AudioAttributes not applied: ${t.message}")
                }

                // Foreground mode lets the player keep its decoders while idle, which helps quick
                // switches between items.
                try { player?.setForegroundMode(true) } catch (t: Throwable) { Log.w("Media3VideoView", "setForegroundMode not supported") }

                // Use TextureView so the video can be hidden and revealed via alpha
                textureView = TextureView(context).apply {
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                }
                addView(textureView)
                player?.setVideoTextureView(textureView)

                // Applies the stored resizeMode to the player just built.
                updateResizeMode()

                player?.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            // Reached on every move into READY, also after each seek or rebuffer,
                            // so the load events, reveal and applyModifiers run each time, not
                            // only for a new source.
                            Player.STATE_READY -> {
                                retryCount = 0
                                mediaPlayerValid = true
                                val position = player?.currentPosition ?: 0L
                                val duration = player?.duration ?: 0L
                                val vf = player?.videoFormat
                                val naturalSize = Arguments.createMap().apply {
                                    putInt("width", vf?.width ?: 0)
                                    putInt("height", vf?.height ?: 0)
                                    // Example: 1920x1080 gives landscape, 1080x1920 gives
                                    // portrait; a square frame or a missing format also gives
                                    // portrait.
                                    if (vf != null && vf.width > vf.height) putString("orientation", "landscape")
                                    else putString("orientation", "portrait")
                                }
                                val event = Arguments.createMap().apply {
                                    putDouble("duration", duration.toDouble() / 1000.0)
                                    putDouble("currentTime", position.toDouble() / 1000.0)
                                    putMap("naturalSize", naturalSize)
                                    // The capability flags are constants and are not read from the
                                    // media.
                                    putBoolean("canPlayFastForward", true)
                                    putBoolean("canPlaySlowForward", true)
                                    putBoolean("canPlaySlowReverse", true)
                                    putBoolean("canPlayReverse", true)
                                    putBoolean("canStepForward", true)
                                    putBoolean("canStepBackward", true)
                                }
                                sendEvent("onLoad", event)
                                sendEvent("onVideoLoad", Arguments.createMap().apply {
                                    putDouble("duration", duration.toDouble() / 1000.0)
                                    putDouble("currentTime", position.toDouble() / 1000.0)
                                    putMap("naturalSize", Arguments.createMap().apply {
                                        putInt("width", vf?.width ?: 0)
                                        putInt("height", vf?.height ?: 0)
                                        if (vf != null && vf.width > vf.height) putString("orientation", "landscape")
                                        else putString("orientation", "portrait")
                                    })
                                    putBoolean("canPlayFastForward", true)
                                    putBoolean("canPlaySlowForward", true)
                                    putBoolean("canPlaySlowReverse", true)
                                    putBoolean("canPlayReverse", true)
                                    putBoolean("canStepForward", true)
                                    putBoolean("canStepBackward", true)
                                })
                                // applyModifiers calls setPaused(isPaused), which plays or stays
                                // paused as stored, and then restarts the progress loop, which
                                // stops at its first tick if isPaused is set.
                                reveal()
                                applyModifiers()
                                startProgressReporting()
                            }

                            Player.STATE_ENDED -> {
                                // Stops the progress loop at its next tick; setSource,
                                // setSrcFastSwitch and a seek before the end clear it.
                                isCompleted = true
                                sendEvent("onEnd", Arguments.createMap())
                                sendEvent("onVideoEnd", Arguments.createMap())
                                if (!isRepeat) setKeepScreenOn(false)
                            }

                            Player.STATE_BUFFERING -> {
                                // onIsPlayingChanged can also send this event for the same stall,
                                // so one stall may yield two.
                                sendEvent("onPlaybackStalled", Arguments.createMap())
                            }
                        }
                    }

                    override fun onRenderedFirstFrame() {
                        // First visual frame is ready
                        sendEvent("onReadyForDisplay", Arguments.createMap())
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("Media3VideoView", "Playback error: ${error.message}", error)
                        // Handle behind live window
                        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                            // For a stream that fell behind the live window, the player jumps to
                            // the default position and prepares again, and the return skips the
                            // error events; if that throws, the error events are sent as for any
                            // other code.
                            try { player?.seekToDefaultPosition(); player?.prepare(); return } catch (_: Throwable) {}
                        }
                        // Handle network/IO issues with one soft retry
                        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                            error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                            error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
                            error.errorCode == PlaybackException.ERROR_CODE_IO_NO_PERMISSION) {
                            // Schedules one retry, but the error events below are still sent.
                            postDelayedRetry()
                        }
                        sendEvent("onError", Arguments.createMap().apply {
                            putMap("error", Arguments.createMap().apply {
                                putInt("what", error.errorCode)
                                // Always 1; only what carries the player's error code.
                                putInt("extra", 1)
                                putString("message", error.message ?: "Unknown error")
                            })
                        })
                        sendEvent("onVideoError", Arguments.createMap().apply {
                            putMap("error", Arguments.createMap().apply {
                                putInt("what", error.errorCode)
                                putInt("extra", 1)
                                putString("message", error.message ?: "Unknown error")
                            })
                        })
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        // Playing has stopped while the player waits for data.
                        if (!isPlaying && player?.playbackState == Player.STATE_BUFFERING) {
                            sendEvent("onPlaybackStalled", Arguments.createMap())
                        } else if (isPlaying && player?.playbackState == Player.STATE_READY) {
                            sendEvent("onPlaybackResume", Arguments.createMap())
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Retries once: the first IO error schedules prepare and play 1200 ms later, and a second one
     * before STATE_READY only sends error events. The runnable acts on whatever player the field
     * holds when it fires.
     */
    private fun postDelayedRetry() {
        if (retryCount >= 1) return
        retryCount++
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                player?.prepare()
                player?.play()
            } catch (_: Throwable) {}
        }, 1200)
    }

    // Hide instantly and pause (used between videos)
    fun instantHideAndPause() {
        // Sets play-when-ready false before pause and drops the texture to alpha 0, which hides
        // the last frame without detaching the surface.
        if (player == null) return
        try {
            player?.apply {
                setPlayWhenReady(false)
                pause()
            }
        } catch (_: Throwable) {}
        try {
            textureView?.setAlpha(0f)
        } catch (_: Throwable) {}
    }

    fun reveal() {
        // Only acts while a player exists; alpha 1 shows the texture again over the transparent
        // background.
        if (player != null) {
            try { 
                textureView?.setAlpha(1f)
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
            } catch (_: Throwable) {}
        }
    }

    fun setSource(uri: String?) {
        // Null, empty, and the current URI are ignored, so setting the same URI again loads
        // nothing; resetPlayer clears videoUri to allow it.
        if (uri.isNullOrEmpty() || videoUri == uri) return
        videoUri = uri
        // Reset readiness and state
        mediaPlayerValid = false
        isCompleted = false

        // Sent before the player is checked, so it goes out even without a player.
        sendEvent("onVideoLoadStart", Arguments.createMap())

        try {
            player?.let { p ->
                // Hide and pause the current frame
                instantHideAndPause()

                val item = MediaItem.fromUri(uri)
                // Replaces the whole playlist with this item, starting at 0 ms.
                p.setMediaItem(item, /* startPositionMs = */ 0L)
                p.prepare()
                applyModifiers()
                // Reveal happens once the player reports it is ready
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike setSource it skips the same-URI check and the load-start event and leaves
     * mediaPlayerValid as it was, so setters keep reaching the player while the new item loads.
     */
    fun setSrcFastSwitch(uri: String) {
        videoUri = uri   // remember the latest source
        isCompleted = false
        try {
            player?.let { p ->
                instantHideAndPause()

                val item = MediaItem.fromUri(uri)

                p.setMediaItem(item, /* startPositionMs = */ 0L)
                p.prepare()

                applyModifiers()                                     // reapply resize/repeat/pause/mute state
            }
        } catch (e: Throwable) {
            Log.e("Media3VideoView", "setSrcFastSwitch failed, fallback to setSource()", e)
            setSource(uri)                                           // fallback to the safe path
        }
    }

    fun setPaused(paused: Boolean) {
        // The flag is stored first so STATE_READY can apply it later through applyModifiers.
        isPaused = paused
        if (!mediaPlayerValid || player == null) return
        if (paused) {
            // Either branch leaves play-when-ready false; pause is used while actually playing.
            if (player?.isPlaying == true) player?.pause() else player?.setPlayWhenReady(false)
            stopProgressReporting()
        } else {
            // Only start playback if not already playing
            if (player?.isPlaying != true) player?.play()
            // Example: setPlaybackRate(1.5) while paused stores rate 1.5 with activeRate still
            // 1.0, so resuming here gives 1.5 to the player.
            if (rate != activeRate) setPlaybackRate(rate)
            reveal() // Reveal when play starts
            startProgressReporting()
        }
        // The screen stays on only while playing and preventsDisplaySleep is true.
        setKeepScreenOn(preventsDisplaySleep && !isPaused)
    }

    fun forcePlay() {
        // Forces playback to start immediately without reprepare
        if (player == null || isPaused) return
        try {
            player?.play()
            Log.d("Media3VideoView", "forcePlay() called")
        } catch (e: Throwable) {
            Log.e("Media3VideoView", "forcePlay() failed", e)
        }
    }

    fun forceStartVideo() {
        // Alternative play method: pause, then play again after a short delay
        if (player == null || isPaused) return
        try {
            player?.pause()
            Handler(Looper.getMainLooper()).postDelayed({
                player?.play()
                reveal()
                Log.d("Media3VideoView", "forceStartVideo() completed")
            }, 100)
        } catch (e: Throwable) {
            Log.e("Media3VideoView", "forceStartVideo() failed", e)
        }
    }

    fun resetPlayer() {
        // Completely reset the player
        try {
            stopProgressReporting()
            player?.apply {
                clearVideoTextureView(textureView)
                if (isPlaying) pause()
                clearMediaItems()
            }
            mediaPlayerValid = false
            videoUri = null
            isCompleted = false
            retryCount = 0
            // Stored props such as resizeMode, volume and rate are kept and pushed again by
            // applyModifiers on the next STATE_READY.
            activeRate = 1.0f // the new player starts at normal speed
            
            // Release and re-initialize; the old TextureView is removed, as setupPlayer adds a new one
            removeView(textureView)
            release()
            // setupPlayer builds a new player and its TextureView; the view then listens to the host
            // again, as a new one does.
            setupPlayer()
            // release unregisters the lifecycle listener, so it is added back here.
            reactContext.addLifecycleEventListener(this)
            
            Log.d("Media3VideoView", "Player reset completed")
        } catch (e: Exception) {
            Log.e("Media3VideoView", "resetPlayer() failed", e)
        }
    }

    /**
     * Keeps the player and its media item; setPaused(false) or reveal shows the view again.
     */
    fun prepareForScreenExit() {
        // Prepare player for exiting current screen without destroying
        instantHideAndPause()
        
        Log.d("Media3VideoView", "prepareForScreenExit() called")
    }

    fun cleanupMediaPlayerResources() {
        // Call this only when completely removing the player from memory
        release()
    }

    fun setMuted(mute: Boolean) {
        // The volume field is kept, so unmuting restores it. Example: volume 0.6, mute gives 0,
        // unmute gives 0.6 again.
        isMuted = mute
        if (player != null) {
            player?.volume = if (mute) 0f else volume
        }
    }

    fun setVolume(vol: Float) {
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.
        volume = vol.coerceIn(0f, 1f)
        if (player != null) {
            player?.volume = if (isMuted) 0f else volume
        }
    }

    fun setRepeat(repeat: Boolean) {
        isRepeat = repeat
        // Before the player is ready the value is only stored; applyModifiers sets it on
        // STATE_READY.
        if (mediaPlayerValid && player != null) {
            player?.repeatMode = if (repeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }
    }

    fun setResizeMode(mode: String) {
        resizeMode = mode
        updateResizeMode()
    }

    private fun updateResizeMode() {
        // Only "contain" scales to fit the whole frame; "cover", "stretch" and any unknown value
        // map to fit with cropping.
        when (resizeMode) {
            "cover" -> player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            "contain" -> player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            "stretch" -> player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            else -> player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        }
    }

    fun setHideShutterView(hide: Boolean) {
        hideShutterView = hide
        // A false value is only stored and changes nothing on screen.
        if (hide) {
            // Ensure underlying surface is transparent
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
        }
    }

    fun seekTo(positionMs: Long) {
        // Seeks before the first STATE_READY of a source are ignored.
        if (!mediaPlayerValid || player == null) return
        player?.seekTo(positionMs)
        
        val event = Arguments.createMap()
        event.putDouble("currentTime", (player?.currentPosition ?: 0L) / 1000.0)
        event.putDouble("seekTime", positionMs / 1000.0)
        sendEvent("onVideoSeek", event)
        
        // Example: with a 60000 ms duration, a seek to 59000 clears isCompleted while a seek to
        // 60000 keeps it. The progress loop is not restarted here; the STATE_READY that follows
        // the seek restarts it.
        if (isCompleted && player?.duration != null && positionMs < player!!.duration) {
            isCompleted = false
        }
    }

    val currentPosition: Long
        get() = player?.currentPosition ?: 0

    val duration: Long
        get() = player?.duration ?: 0

    fun setProgressUpdateInterval(interval: Long) {
        // Stopping and starting again makes the new interval take effect from the next tick.
        progressUpdateInterval = interval
        stopProgressReporting()
        startProgressReporting()
    }

    fun setPreventsDisplaySleep(prevent: Boolean) {
        preventsDisplaySleep = prevent
        // Before the player is ready only the flag is stored.
        if (mediaPlayerValid) setKeepScreenOn(!isPaused && prevent)
    }

    fun setPlaybackRate(rate: Float) {
        this.rate = rate
        // While paused or not ready, the rate is only stored, and setPaused(false) gives it to
        // the player. activeRate holds the last rate actually given to the player.
        if (!mediaPlayerValid || player == null || isPaused) return
        try {
            player?.setPlaybackSpeed(rate)
            activeRate = rate
            Log.d("Media3VideoView", "Playback rate set to: $rate")
        } catch (e: Exception) {
            Log.e("Media3VideoView", "Unable to set playback rate", e)
        }
    }

    fun setPlayInBackground(play: Boolean) {
        // Read only by onHostPause and onHostResume.
        playInBackground = play
    }

    // Compatibility setters
    fun setStereoPan(stereoPan: Float) { Log.d("Media3VideoView", "setStereoPan() called but not supported") }
    /**
     * Neither branch changes isPaused, so the paused prop keeps its stored value.
     */
    fun setAudioOnly(audioOnly: Boolean) { if (audioOnly) { instantHideAndPause() } else { reveal() } }
    fun setAutoPlay(autoPlay: Boolean) { Log.d("Media3VideoView", "setAutoPlay() called: $autoPlay") }
    fun setFullscreen(fullscreen: Boolean) {
        // isFullscreen changes even when there is no current activity, so a repeat call with the
        // same value then does nothing.
        if (isFullscreen != fullscreen) {
            isFullscreen = fullscreen
            val activity = (context as? ReactContext)?.currentActivity
            activity?.let {
                val visibility = if (isFullscreen) {
                    // Immersive sticky hides the status and navigation bars, which come back
                    // briefly when the user swipes from an edge.
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                } else {
                    View.SYSTEM_UI_FLAG_VISIBLE
                }
                it.window.decorView.systemUiVisibility = visibility
                Log.d("Media3VideoView", "Fullscreen set to: $fullscreen")
            }
        }
    }
    /**
     * The flag is stored only; no control UI is attached.
     */
    fun setControls(controls: Boolean) { useNativeControls = controls; Log.d("Media3VideoView", "setControls() called: $controls") }
    fun applyModifiers() {
        // Each setter reapplies its stored value; setPaused and setPreventsDisplaySleep act only
        // once mediaPlayerValid is set, and the progress loop is restarted last.
        setResizeMode(resizeMode)
        setRepeat(isRepeat)
        setPaused(isPaused)
        setMuted(isMuted)
        setPreventsDisplaySleep(preventsDisplaySleep)
        setProgressUpdateInterval(progressUpdateInterval)
    }

    fun setBufferConfig(bufferConfig: ReadableMap?) {
        // A null map is ignored and missing keys keep their current values.
        bufferConfig?.let {
            if (it.hasKey("minBufferMs")) minBufferMs = it.getInt("minBufferMs")
            if (it.hasKey("maxBufferMs")) maxBufferMs = it.getInt("maxBufferMs")
            if (it.hasKey("bufferForPlaybackMs")) bufferForPlaybackMs = it.getInt("bufferForPlaybackMs")
            if (it.hasKey("bufferForPlaybackAfterRebufferMs")) bufferForPlaybackAfterRebufferMs = it.getInt("bufferForPlaybackAfterRebufferMs")
            Log.d("Media3VideoView", "Buffer config updated: min=$minBufferMs, max=$maxBufferMs")
        }
    }

    private fun sendEvent(eventName: String, params: WritableMap?) {
        // Events target this view's id, and a null map is replaced with an empty one.
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, eventName, params ?: Arguments.createMap())
    }

    private fun startProgressReporting() {
        // Removing first keeps a single chain; two starts without it would tick twice per
        // interval.
        progressHandler.removeCallbacks(progressRunnable)
        progressHandler.postDelayed(progressRunnable, progressUpdateInterval)
    }

    private fun stopProgressReporting() { progressHandler.removeCallbacks(progressRunnable) }

    override fun onHostResume() {
        // Playback resumes only if this view paused it, and the post defers setPaused until the
        // current callback returns.
        backgroundPaused = false
        if (mediaPlayerValid && !playInBackground && !isPaused) {
            Handler(Looper.getMainLooper()).post { setPaused(false) }
        }
    }

    override fun onHostPause() {
        // isPaused stays false, so onHostResume knows to start playback again; with
        // playInBackground set, nothing is paused.
        if (mediaPlayerValid && !isPaused && !playInBackground) {
            backgroundPaused = true
            player?.pause()
        }
    }

    override fun onHostDestroy() { release() }

    /**
     * A second call skips the player block and only clears fields and the listener again. The
     * TextureView is not removed from the layout here; only resetPlayer removes it.
     */
    fun release() {
        stopProgressReporting()
        if (player != null) {
            try {
                player?.clearVideoTextureView(textureView)
                if (player?.isPlaying == true) player?.pause()
                player?.clearMediaItems()
                player?.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            player = null
        }
        textureView = null
        mediaPlayerValid = false
        reactContext.removeLifecycleEventListener(this)
    }

    /**
     * After detaching, the view has no player until resetPlayer builds a new one.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); release() }
}
