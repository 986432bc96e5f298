/*
 * Assembles a DeviceMeasurement from seven dependencies: the measurement builder, Context,
 * device-id source, network monitor, Identifier, Config and AppState. get() resolves each provider
 * once per call, in that order, and hands the values to newInstance(), which forwards them to the
 * constructor unchanged. In RootComponentImpl the builder and Identifier come from the per-setup
 * child component, while the other five are shared root-level instances.
 */
package app.di;

import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.common.network.NetworkMonitor;

public final class MeasurementFactory implements Factory<DeviceMeasurement> {
  private final Provider<Measurement.Builder> builderProvider;

  private final Provider<Context> contextProvider;

  /**
   * Yields the DeviceIdProvider; in RootComponentImpl this is the root's memoized provider built
   * from the Context.
   */
  private final Provider<DeviceIdProvider> dispatcherProvider;

  private final Provider<NetworkMonitor> monitorProvider;

  /**
   * Yields the Identifier; RootComponentImpl wraps its source in SingleCheck rather than
   * DoubleCheck.
   */
  private final Provider<Identifier> setupProvider;

  private final Provider<Config> configProvider;

  private final Provider<AppState> storeProvider;

  public MeasurementFactory(
      Provider<Measurement.Builder> builderProvider,
      Provider<Context> contextProvider,
      Provider<DeviceIdProvider> dispatcherProvider,
      Provider<NetworkMonitor> monitorProvider,
      Provider<Identifier> setupProvider,
      Provider<Config> configProvider,
      Provider<AppState> storeProvider) {
    this.builderProvider = builderProvider;
    this.contextProvider = contextProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.monitorProvider = monitorProvider;
    this.setupProvider = setupProvider;
    this.configProvider = configProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public DeviceMeasurement get() {
    // Every call resolves all seven providers, so without a memoizing wrapper each get() creates a
    // new DeviceMeasurement.
    return newInstance(
        builderProvider.get(),
        contextProvider.get(),
        dispatcherProvider.get(),
        monitorProvider.get(),
        setupProvider.get(),
        configProvider.get(),
        storeProvider.get());
  }

  public static MeasurementFactory create(
      Provider<Measurement.Builder> builderProvider,
      Provider<Context> contextProvider,
      Provider<DeviceIdProvider> dispatcherProvider,
      Provider<NetworkMonitor> monitorProvider,
      Provider<Identifier> setupProvider,
      Provider<Config> configProvider,
      Provider<AppState> storeProvider) {
    return new MeasurementFactory(
        builderProvider,
        contextProvider,
        dispatcherProvider,
        monitorProvider,
        setupProvider,
        configProvider,
        storeProvider);
  }

  public static DeviceMeasurement newInstance(
      Measurement.Builder builder,
      Context context,
      DeviceIdProvider deviceIdProvider,
      NetworkMonitor networkMonitor,
      Identifier identifier,
      Config config,
      AppState appState) {
    return new DeviceMeasurement(
        builder, context, deviceIdProvider, networkMonitor, identifier, config, appState);
  }
}
