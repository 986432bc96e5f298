package app.di;

import bc.o_2;

import de.infonline.lib.iomb.measurements.common.network.NetworkMonitor;

/**
 * Each get() resolves both providers and builds a new Tracker; the scheduler comes first, matching
 * the Tracker constructor.
 */
public final class NetworkAwareFactory implements pb.b_2<Tracker> {
  private final yc.a_2<o_2> schedulerProvider;

  private final yc.a_2<NetworkMonitor> monitorProvider;

  public NetworkAwareFactory(
      yc.a_2<o_2> schedulerProvider, yc.a_2<NetworkMonitor> monitorProvider) {
    this.schedulerProvider = schedulerProvider;
    this.monitorProvider = monitorProvider;
  }

  @Override
  public Tracker get() {
    return newInstance(schedulerProvider.get(), monitorProvider.get());
  }

  public static NetworkAwareFactory create(
      yc.a_2<o_2> schedulerProvider, yc.a_2<NetworkMonitor> monitorProvider) {
    return new NetworkAwareFactory(schedulerProvider, monitorProvider);
  }

  public static Tracker newInstance(o_2 scheduler, NetworkMonitor monitor) {
    return new Tracker(scheduler, monitor);
  }
}
