/*
 * Singleton that reads the device's Android SDK level once, at class initialization.
 */
package app.di;

import android.os.Build;

public final class BuildVersion {
  public static final BuildVersion INSTANCE = new BuildVersion();

  private BuildVersion() {}

  public final int getSdkVersion() {
    return sdkVersion;
  }

  private static final int sdkVersion = Build.VERSION.SDK_INT;
}
