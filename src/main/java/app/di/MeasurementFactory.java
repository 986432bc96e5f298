package app.di;

import android.content.Context;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.common.network.NetworkMonitor;

/**
 * Each get() resolves all seven providers in declaration order and builds a new DeviceMeasurement
 * from them.
 */
public final class MeasurementFactory implements pb.b_2<DeviceMeasurement> {
  /**
   * Go by the types: dispatcherProvider yields a DeviceIdProvider, setupProvider an Identifier,
   * storeProvider an AppState.
   */
  private final yc.a_2<Measurement.Builder> builderProvider;

  private final yc.a_2<Context> contextProvider;

  private final yc.a_2<DeviceIdProvider> dispatcherProvider;

  private final yc.a_2<NetworkMonitor> monitorProvider;

  private final yc.a_2<Identifier> setupProvider;

  private final yc.a_2<Config> configProvider;

  private final yc.a_2<AppState> storeProvider;

  public MeasurementFactory(
      yc.a_2<Measurement.Builder> builderProvider,
      yc.a_2<Context> contextProvider,
      yc.a_2<DeviceIdProvider> dispatcherProvider,
      yc.a_2<NetworkMonitor> monitorProvider,
      yc.a_2<Identifier> setupProvider,
      yc.a_2<Config> configProvider,
      yc.a_2<AppState> storeProvider) {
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
      yc.a_2<Measurement.Builder> builderProvider,
      yc.a_2<Context> contextProvider,
      yc.a_2<DeviceIdProvider> dispatcherProvider,
      yc.a_2<NetworkMonitor> monitorProvider,
      yc.a_2<Identifier> setupProvider,
      yc.a_2<Config> configProvider,
      yc.a_2<AppState> storeProvider) {
    return new MeasurementFactory(
        builderProvider,
        contextProvider,
        dispatcherProvider,
        monitorProvider,
        setupProvider,
        configProvider,
        storeProvider);
  }

  /**
   * Order is positional across the constructor, create() and the DeviceMeasurement constructor;
   * all seven types differ, so a swap fails to compile.
   */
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
