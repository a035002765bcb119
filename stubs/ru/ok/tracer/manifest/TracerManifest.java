// Stand-in for the Tracer SDK's TracerManifest: the SDK can't run here, and no registry serves it.
package ru.ok.tracer.manifest;

/** The settings of the app that reports through Tracer, as the SDK reads them. */
public interface TracerManifest {
    String applicationId();

    String namespace();

    String versionName();

    String appToken();

    String environment();

    /** Null when the build has no id. */
    String buildUuid();

    boolean isDisabled();

    long longVersionCode();
}
