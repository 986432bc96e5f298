// Stand-in for a Dagger factory of the measurement SDK's graph that the first commit lacks; the
// SDK is served by no registry. No real tracking.
package app.di;

import de.infonline.lib.iomb.measurements.common.MultiIdentifierBuilder;
import de.infonline.lib.iomb.measurements.common.network.NetworkMonitor;
import de.infonline.lib.iomb.measurements.iomb.IOMBSetup;

import io.reactivex.Scheduler;

import java.util.Set;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class MeasurerFactory implements Factory<Measurer> {
  private MeasurerFactory() {}

  @Override
  public Measurer get() {
    return new Measurer();
  }

  public static MeasurerFactory create(
      Provider<IOMBSetup> setupProvider,
      Provider<Scheduler> dispatcherProvider,
      Provider<MeasurementWrapper> measurementWrapperProvider,
      Provider<? extends EventQueue<?>> eventQueueProvider,
      Provider<MeasurementPlugin> measurementPluginProvider,
      Provider<Reporter> reporterProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<MultiIdentifierBuilder> multiIdentifierProvider,
      Provider<Set<? extends Plugin>> pluginsProvider,
      Provider<AppState> appStateProvider) {
    return new MeasurerFactory();
  }
}
