/*
 * Supplies fixed build and identity values to the tracer library through the TracerManifest
 * interface, and every method returns a constant, so none of these values changes at runtime.
 */
package com.jalverel.app;

import ru.ok.tracer.manifest.TracerManifest;

public final class TracerApplicationManifest implements TracerManifest {
  public String applicationId() {
    return "com.jalverel.app";
  }

  public String namespace() {
    return "com.jalverel.app";
  }

  public String versionName() {
    return "1.12.0-GOOGLE_APK";
  }

  public String appToken() {
    return "YOUR_TRACER_APP_TOKEN";
  }

  public String environment() {
    return "release";
  }

  /**
   * Returns null instead of an identifier, so any caller reading this value has to handle its
   * absence.
   */
  public String buildUuid() {
    return null;
  }

  public boolean isDisabled() {
    return false;
  }

  public long longVersionCode() {
    return 11201L;
  }
}
