// Stand-in for the Tracer SDK's TracerLiteManifest: the SDK can't run here, and no registry serves it.
package ru.ok.tracer.manifest;

/** The settings of a library that reports through Tracer, as the SDK reads them. */
public interface TracerLiteManifest {
    String environment();

    String namespace();

    String appToken();

    String versionName();

    /** Null when the build has no id. */
    String buildUuid();
}
