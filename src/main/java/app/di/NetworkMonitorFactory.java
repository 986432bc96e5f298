package app.di;

import android.content.Context;

import bc.o_2;

import de.infonline.lib.iomb.measurements.common.network.NetworkMonitor;

/**
 * Each get() builds a new NetworkMonitor from the current Context and dispatcher; in
 * RootComponentImpl that dispatcher is the o_2 from MeasurementDependencies.logger().
 */
public final class NetworkMonitorFactory implements pb.b_2<NetworkMonitor> {
  private final yc.a_2<Context> contextProvider;

  private final yc.a_2<o_2> dispatcherProvider;

  public NetworkMonitorFactory(
      yc.a_2<Context> contextProvider, yc.a_2<o_2> dispatcherProvider) {
    this.contextProvider = contextProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public NetworkMonitor get() {
    return newInstance(contextProvider.get(), dispatcherProvider.get());
  }

  public static NetworkMonitorFactory create(
      yc.a_2<Context> contextProvider, yc.a_2<o_2> dispatcherProvider) {
    return new NetworkMonitorFactory(contextProvider, dispatcherProvider);
  }

  public static NetworkMonitor newInstance(Context context, o_2 dispatcher) {
    return new NetworkMonitor(context, dispatcher);
  }
}
