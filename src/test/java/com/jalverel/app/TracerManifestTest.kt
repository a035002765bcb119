/*
 * Reads both Tracer manifests only through the SDK's interfaces. TracerLibraryManifest must report
 * the version and package constants of ru.ok.tracer.BuildConfig. TracerApplicationManifest must
 * report its own class's package name as applicationId and give that same value as its namespace.
 */
package com.jalverel.app

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ok.tracer.BuildConfig
import ru.ok.tracer.TracerLibraryManifest
import ru.ok.tracer.manifest.TracerLiteManifest
import ru.ok.tracer.manifest.TracerManifest

/** Job 13: the Tracer SDK reads both manifests through its interfaces. */
class TracerManifestTest {
    @Test
    fun manifestsAgreeWithTheLibraryAndTheApp() {
        val library: TracerLiteManifest = TracerLibraryManifest()
        assertEquals(BuildConfig.LIBRARY_VERSION, library.versionName())
        assertEquals(BuildConfig.LIBRARY_PACKAGE_NAME, library.namespace())

        val app: TracerManifest = TracerApplicationManifest()
        assertEquals(TracerApplicationManifest::class.java.`package`!!.name, app.applicationId())
        assertEquals(app.applicationId(), app.namespace())
    }
}
