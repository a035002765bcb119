/*
 * Implements TracerLiteManifest with fixed values for environment, namespace, app token and
 * version name, and returns no build UUID.
 */
package ru.ok.tracer

import ru.ok.tracer.manifest.TracerLiteManifest

class TracerLibraryManifest : TracerLiteManifest {
    
    override fun environment(): String {
        return "release"
    }
    
    override fun namespace(): String {
        return "ru.ok.tracer"
    }
    
    override fun appToken(): String {
        return "YOUR_TRACER_APP_TOKEN"
    }
    
    override fun versionName(): String {
        return "1.3.2"
    }
    
    override fun buildUuid(): String? {
        return null
    }
}
