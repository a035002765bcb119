/*
 * Drives one Media3VideoView through ReactHost by hand and prints every event as it arrives. It
 * first prints each value of both Tracer manifests, then loads the file named by the clip property
 * and unpauses it. It then waits up to an hour of real time for an end or a second error. After an
 * end it seeks to half the duration from the last onLoad, so a 2.0 s clip goes to 1.0 s. In every
 * case it lets 1.5 s pass and then destroys the host.
 */
package com.jalverel.app.media3

import com.jalverel.app.TracerApplicationManifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ok.tracer.TracerLibraryManifest
import ru.ok.tracer.manifest.TracerLiteManifest
import ru.ok.tracer.manifest.TracerManifest
import java.io.File

/**
 * The README's example, not a test (surefire leaves it out unless named): React Native's part for
 * one view on the media file named by -Dclip, printing every event that the view sends.
 *   mvn -q test -Dtest=Media3VideoExample -Dclip=/path/to/video.mp4
 */
@RunWith(RobolectricTestRunner::class)
class Media3VideoExample {
    @Test
    fun play() {
        val app: TracerManifest = TracerApplicationManifest()
        println("TracerManifest: applicationId=${app.applicationId()} namespace=${app.namespace()} " +
            "versionName=${app.versionName()} longVersionCode=${app.longVersionCode()} appToken=${app.appToken()} " +
            "environment=${app.environment()} buildUuid=${app.buildUuid()} isDisabled=${app.isDisabled()}")
        val library: TracerLiteManifest = TracerLibraryManifest()
        println("TracerLiteManifest: namespace=${library.namespace()} versionName=${library.versionName()} " +
            "appToken=${library.appToken()} environment=${library.environment()} buildUuid=${library.buildUuid()}")

        // Without -Dclip this fails with the message, after the manifests have printed; a relative
        // path is made absolute against the working directory.
        val clip = File(System.getProperty("clip") ?: error("name a media file: -Dclip=PATH"))
        // ReactHost also keeps its own list of events, which count and last read below.
        val host = ReactHost { name, event -> println("$name $event") }
        host.source(clip.absolutePath)
        host.prop("paused", false)
        // A file that can't play gives up after its one retry.
        host.idleUntil(3_600_000) { host.count("onEnd") > 0 || host.count("onError") > 1 }
        if (host.count("onEnd") > 0) host.command("seek", host.last("onLoad")["duration"] as Double / 2)
        host.idleFor(1500)
        // Tells the view's lifecycle listener that the host is gone, which the tests show releases
        // the player.
        host.reactContext.onHostDestroy()
    }
}
