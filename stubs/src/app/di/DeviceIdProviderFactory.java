// Stand-in for a Dagger factory of the measurement SDK's graph that the first commit lacks; the
// SDK is served by no registry. No real tracking.
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class DeviceIdProviderFactory implements Factory<DeviceIdProvider> {
  private final Provider<Context> contextProvider;

  private DeviceIdProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceIdProvider get() {
    return new DeviceIdProvider(contextProvider.get());
  }

  public static DeviceIdProviderFactory create(Provider<Context> contextProvider) {
    return new DeviceIdProviderFactory(contextProvider);
  }
}
