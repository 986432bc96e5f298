/*
 * Exposes NetworkMonitor construction as a provider over an Android Context and a Scheduler.
 */
package app.di;

import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

import io.reactivex.Scheduler;

import de.infonline.lib.iomb.measurements.common.network.NetworkMonitor;

/**
 * Each get() builds a new NetworkMonitor from the current Context and dispatcher; in
 * RootComponentImpl that dispatcher is the Scheduler from MeasurementDependencies.logger().
 */
public final class NetworkMonitorFactory implements Factory<NetworkMonitor> {
  private final Provider<Context> contextProvider;

  private final Provider<Scheduler> dispatcherProvider;

  public NetworkMonitorFactory(
      Provider<Context> contextProvider, Provider<Scheduler> dispatcherProvider) {
    this.contextProvider = contextProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public NetworkMonitor get() {
    // Context is resolved before the Scheduler; RootComponentImpl memoizes the result at root
    // level, so MeasurementFactory, NetworkAwareFactory and MeasurerFactory receive one monitor.
    return newInstance(contextProvider.get(), dispatcherProvider.get());
  }

  public static NetworkMonitorFactory create(
      Provider<Context> contextProvider, Provider<Scheduler> dispatcherProvider) {
    return new NetworkMonitorFactory(contextProvider, dispatcherProvider);
  }

  /**
   * Static entry point for callers that already hold both values and need no providers.
   */
  public static NetworkMonitor newInstance(Context context, Scheduler dispatcher) {
    return new NetworkMonitor(context, dispatcher);
  }
}
