/*
 * Drives Media3VideoViewManager and its view through ReactHost on Robolectric with the real
 * ExoPlayer. Props and commands go in by name, and assertions read the recorded events, the view's
 * child and its private player field through reflection. JUnit builds a fresh host for each test,
 * and tearDown destroys it so that each player is released. load and play wait on events or player
 * state, while idleFor steps the main looper through a counted number of 10 ms intervals, which
 * the progress counts depend on.
 */
package com.jalverel.app.media3

import android.view.View
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.facebook.react.bridge.Arguments
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Jobs 1-12: the package, the manager and the view as React Native joins them, on the real ExoPlayer. */
@RunWith(RobolectricTestRunner::class)
class Media3VideoViewTest {
    /**
     * The bundled clip as a plain file path, which is what source sends as uri; the assertions
     * below show it is 64 by 36 and about 2 s long.
     */
    private val clip = File(javaClass.getResource("/clip.mp4")!!.toURI()).path
    /**
     * Its constructor has already created the view, registered the decoder and given the first
     * TextureView a surface.
     */
    private val host = ReactHost()

    /**
     * Read again on every access, because resetPlayer replaces the field and a release leaves it
     * null.
     */
    private val player get() = playerOf(host.view)

    /**
     * Reflection on the private field player; returns null once that view has released it, which
     * the destroy and detach checks rely on.
     */
    private fun playerOf(view: Media3VideoView) =
        Media3VideoView::class.java.getDeclaredField("player").apply { isAccessible = true }.get(view) as ExoPlayer?

    @After
    fun tearDown() = host.reactContext.onHostDestroy()

    /**
     * Waits for onLoad, which carries the same map as onVideoLoad.
     */
    private fun load() {
        host.source(clip)
        host.idleUntil { host.count("onLoad") > 0 }
    }

    private fun play() {
        load()
        host.prop("paused", false)
        // Waits until the player actually reports isPlaying, so that later assertions see playback
        // under way and not only playWhenReady.
        host.idleUntil { player!!.isPlaying }
    }

    @Test
    fun createExportsTheCommandsAndEventTypes() {
        // A fresh view already holds a player and its TextureView as a child before any prop is
        // set.
        assertTrue(player != null && host.texture.parent == host.view)
        // command() looks these ids up by name, so renumbering them changes what receiveCommand is
        // handed.
        assertEquals(
            mapOf("seek" to 1, "forcePlay" to 2, "forceStartVideo" to 3, "resetPlayer" to 4, "prepareForScreenExit" to 5),
            host.manager.commandsMap,
        )
        val types = host.manager.exportedCustomDirectEventTypeConstants
        // Thirteen event types, each registered under its own name.
        assertEquals(13, types.size)
        types.forEach { (name, type) -> assertEquals(mapOf("registrationName" to name), type) }
    }

    @Test
    fun loadReportsTheClipAndIgnoresEmptyOrRepeatedSources() {
        load()
        // onReadyForDisplay can come after onLoad, so the order is checked only once both have
        // arrived.
        host.idleUntil { host.count("onReadyForDisplay") > 0 }
        assertEquals("onVideoLoadStart", host.events.first().first)
        val load = host.last("onVideoLoad")
        // Seconds as a Double, within 0.05 of the 2 s clip.
        assertEquals(2.0, load["duration"] as Double, 0.05)
        assertEquals(mapOf("width" to 64, "height" to 36, "orientation" to "landscape"), load["naturalSize"])
        assertEquals(true, load["canStepBackward"])
        assertEquals(load, host.last("onLoad"))

        // A null source, a map without uri, an empty uri and the same path again must each leave
        // the single load start alone.
        host.prop("source", null)
        host.prop("source", Arguments.createMap())
        host.source("")
        host.source(clip)
        assertEquals(1, host.count("onVideoLoadStart"))

        // A fast switch keeps readiness: playing goes on at once, with no new load start.
        host.prop("paused", false)
        // Called on the view directly, not through a prop, and with a file URI where source takes
        // a bare path.
        host.view.setSrcFastSwitch("file://$clip")
        assertTrue(player!!.playWhenReady)
        // A second onLoad shows that the new source loaded, though no second load start is sent.
        host.idleUntil { host.count("onLoad") > 1 }
        assertEquals(1, host.count("onVideoLoadStart"))
    }

    @Test
    fun progressFollowsTheIntervalWhilePlayingOnly() {
        // At 100 ms per event, 500 ms of 10 ms steps should give 5 events, with one either way
        // allowed.
        host.prop("progressUpdateInterval", 100)
        play()
        assertTrue(host.view.keepScreenOn)
        host.idleUntil { host.count("onProgress") > 0 }
        val before = host.count("onProgress")
        host.idleFor(500)
        assertEquals(5.0, (host.count("onProgress") - before).toDouble(), 1.0)
        val progress = host.last("onVideoProgress")
        assertEquals(setOf("currentTime", "playableDuration", "seekableDuration"), progress.keys)
        // seekableDuration matches the clip's 2 s length.
        assertEquals(2.0, progress["seekableDuration"] as Double, 0.05)

        // A null value gives the setter its ReactProp default, which must yield exactly 2 events
        // in the next 500 ms.
        host.prop("progressUpdateInterval", null)
        host.idleFor(10)
        val atDefault = host.count("onProgress")
        host.idleFor(500)
        assertEquals(2, host.count("onProgress") - atDefault)

        // A null paused stops playback: no progress in 600 ms, and the screen is no longer kept
        // on.
        host.prop("paused", null)
        val paused = host.count("onProgress")
        host.idleFor(600)
        assertEquals(paused, host.count("onProgress"))
        assertFalse(player!!.playWhenReady || host.view.keepScreenOn)
    }

    @Test
    fun forcePlayAndForceStartVideoPlayUnlessPausedIsSet() {
        play()
        // After a host pause, forcePlay sets playWhenReady again at once.
        host.reactContext.onHostPause()
        host.command("forcePlay")
        assertTrue(player!!.playWhenReady)

        // forceStartVideo first clears playWhenReady and then sets it again within 100 ms.
        host.command("forceStartVideo")
        assertFalse(player!!.playWhenReady)
        host.idleFor(100)
        assertTrue(player!!.playWhenReady)

        // An explicit paused of true outlasts both commands, even 200 ms later.
        host.prop("paused", true)
        host.command("forcePlay")
        host.command("forceStartVideo")
        host.idleFor(200)
        assertFalse(player!!.playWhenReady)
    }

    @Test
    fun seekMovesThePlayerAndSeekingBackAfterTheEndResumesProgress() {
        load()
        // A seek without an argument is ignored and sends no onVideoSeek.
        host.command("seek")
        assertEquals(0, host.count("onVideoSeek"))
        host.command("seek", 0.5)
        // Seconds in, milliseconds in the player: 0.5 s lands at 500 ms.
        assertEquals(mapOf("currentTime" to 0.5, "seekTime" to 0.5), host.last("onVideoSeek"))
        assertEquals(500L, player!!.currentPosition)

        host.prop("paused", false)
        host.idleUntil { host.count("onEnd") > 0 }
        // Progress stops at the end; seeking back to 1.0 s must start onProgress again.
        val ended = host.count("onProgress")
        host.command("seek", 1.0)
        host.idleUntil { host.count("onProgress") > ended }
    }

    @Test
    fun endIsSentOnceUnlessRepeatLoops() {
        play()
        host.idleUntil { host.count("onVideoEnd") > 0 }
        assertEquals(1, host.count("onEnd"))
        // The screen is released once playback has ended.
        assertFalse(host.view.keepScreenOn)

        // Without looping, 5 s of a 2 s clip would end again; with repeat set, onEnd stays at 1
        // and the player is still playing.
        host.prop("repeat", true)
        host.command("seek", 0.0)
        host.idleFor(5000)
        assertEquals(1, host.count("onEnd"))
        assertTrue(player!!.isPlaying)
    }

    @Test
    fun volumeIsClampedAndKeptWhileMuted() {
        // Volume is clamped to 0..1: 2.0 gives 1 and -1.0 gives 0.
        host.prop("volume", 2.0)
        assertEquals(1f, player!!.volume)
        // Muting forces 0 but keeps the 0.5 set meanwhile, which unmuting restores.
        host.prop("muted", true)
        host.prop("volume", 0.5)
        assertEquals(0f, player!!.volume)
        host.prop("muted", false)
        assertEquals(0.5f, player!!.volume)
        host.prop("volume", -1.0)
        assertEquals(0f, player!!.volume)
    }

    @Test
    fun rateStoredWhilePausedAppliesWhenPlaybackStarts() {
        // A rate set before loading is held while paused: speed stays 1 until paused turns false.
        host.prop("rate", 1.5)
        load()
        assertEquals(1f, player!!.playbackParameters.speed)
        host.prop("paused", false)
        assertEquals(1.5f, player!!.playbackParameters.speed)
        host.prop("rate", 0.5)
        assertEquals(0.5f, player!!.playbackParameters.speed)
        // After resetPlayer the same path loads again, so the reset forgets the last source, yet
        // the 0.5 rate carries over to the new player.
        host.command("resetPlayer")
        host.source(clip)
        host.idleUntil { host.count("onLoad") > 1 }
        assertEquals(0.5f, player!!.playbackParameters.speed)
    }

    @Test
    fun pictureProps() {
        // contain selects scale-to-fit; null falls back to scale-to-fit with cropping.
        host.prop("resizeMode", "contain")
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT, player!!.videoScalingMode)
        host.prop("resizeMode", null)
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, player!!.videoScalingMode)

        play()
        // audioOnly hides the texture with alpha 0 and clears playWhenReady; turning it off shows
        // the texture again.
        host.prop("audioOnly", true)
        assertEquals(0f, host.texture.alpha)
        assertFalse(player!!.playWhenReady)
        host.prop("audioOnly", false)
        assertEquals(1f, host.texture.alpha)

        val decor = host.activity.window.decorView
        // fullscreen sets the fullscreen flag on the activity's decor view; turning it off leaves
        // no flag set.
        host.prop("fullscreen", true)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
        host.prop("fullscreen", false)
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.systemUiVisibility)

        host.prop("paused", false)
        // Hides the texture and stops playback even right after an unpause.
        host.command("prepareForScreenExit")
        assertEquals(0f, host.texture.alpha)
        assertFalse(player!!.playWhenReady)
    }

    @Test
    fun resetBuildsANewPlayerWithTheBufferConfigThatStillFollowsTheHost() {
        val old = player
        // The log line below shows that bufferConfig is applied when resetPlayer builds the new
        // player; it names only the min and max values.
        host.prop("bufferConfig", Arguments.createMap().apply {
            putInt("minBufferMs", 2000)
            putInt("maxBufferMs", 4000)
            putInt("bufferForPlaybackMs", 1000)
            putInt("bufferForPlaybackAfterRebufferMs", 1500)
        })
        host.command("resetPlayer")
        // A new player and still a single child: the old TextureView is replaced, not joined by a
        // second one.
        assertNotSame(old, player)
        assertEquals(1, host.view.childCount)
        assertTrue(ShadowLog.getLogsForTag("Media3VideoView").any { it.msg == "LoadControl configured: min=2000 ms, max=4000 ms" })

        // The replacement TextureView has no surface until given one, since the constructor only
        // gave the first.
        host.giveSurface()
        play()
        host.idleUntil { host.count("onReadyForDisplay") > 0 && host.count("onPlaybackResume") > 0 }
        // Playback must report at least one stall before the awaited resume event.
        assertTrue(host.count("onPlaybackStalled") > 0)
        // The rebuilt player still follows host pause and resume.
        host.reactContext.onHostPause()
        assertFalse(player!!.playWhenReady)
        host.reactContext.onHostResume(host.activity)
        host.idleFor(10)
        assertTrue(player!!.playWhenReady)
    }

    @Test
    fun aMissingFileSendsErrorsAndIsRetriedOnce() {
        host.source("/nowhere/missing.mp4")
        host.idleUntil { host.count("onVideoError") > 0 }
        val error = host.last("onError")["error"] as Map<*, *>
        assertEquals(2005, error["what"])
        assertEquals(1, error["extra"])
        assertTrue(error["message"] is String)
        host.idleFor(1000)
        assertEquals(1, host.count("onError"))
        host.idleUntil { host.count("onError") == 2 }
        host.idleFor(3000)
        assertEquals(2, host.count("onError"))
    }

    @Test
    fun hostPauseAndResumeFollowPlayInBackgroundAndDestroyOrDetachReleases() {
        play()
        // With playInBackground set, a host pause keeps playing; once it is unset, a pause stops
        // playback and a resume restarts it.
        host.prop("playInBackground", true)
        host.reactContext.onHostPause()
        assertTrue(player!!.playWhenReady)
        host.prop("playInBackground", false)
        host.reactContext.onHostPause()
        assertFalse(player!!.playWhenReady)
        host.reactContext.onHostResume(host.activity)
        host.idleFor(10)
        assertTrue(player!!.playWhenReady)

        // Destroying the host nulls the player field.
        host.reactContext.onHostDestroy()
        assertNull(player)

        // A second host whose view is removed from its window also ends with a null player, so
        // detaching releases too.
        val detached = ReactHost()
        (detached.view.parent as android.view.ViewGroup).removeView(detached.view)
        assertNull(playerOf(detached.view))
    }

    @Test
    fun controlsAndStereoPanAreOnlyLogged() {
        host.prop("controls", true)
        // A negative pan sends no event and leaves volume at 1.
        host.prop("stereoPan", -0.5)
        val logs = ShadowLog.getLogsForTag("Media3VideoView").map { it.msg }
        assertTrue("setControls() called: true" in logs && "setStereoPan() called but not supported" in logs)
        assertTrue(host.events.isEmpty())
        assertEquals(1f, player!!.volume)
    }
}
