/*
 * Builds a Tracker from a Scheduler and a NetworkMonitor, reading both providers on every get().
 */
package app.di;

import dagger.internal.Factory;
import javax.inject.Provider;

import io.reactivex.Scheduler;

import de.infonline.lib.iomb.measurements.common.network.NetworkMonitor;

public final class NetworkAwareFactory implements Factory<Tracker> {
  private final Provider<Scheduler> schedulerProvider;

  private final Provider<NetworkMonitor> monitorProvider;

  public NetworkAwareFactory(
      Provider<Scheduler> schedulerProvider, Provider<NetworkMonitor> monitorProvider) {
    this.schedulerProvider = schedulerProvider;
    this.monitorProvider = monitorProvider;
  }

  @Override
  public Tracker get() {
    // In RootComponentImpl the Scheduler is the child component's dispatcher while the
    // NetworkMonitor belongs to the root, so trackers in different child components share one
    // monitor.
    return newInstance(schedulerProvider.get(), monitorProvider.get());
  }

  public static NetworkAwareFactory create(
      Provider<Scheduler> schedulerProvider, Provider<NetworkMonitor> monitorProvider) {
    return new NetworkAwareFactory(schedulerProvider, monitorProvider);
  }

  public static Tracker newInstance(Scheduler scheduler, NetworkMonitor monitor) {
    return new Tracker(scheduler, monitor);
  }
}
