// Stand-in for a Dagger factory of the measurement SDK's graph that the first commit lacks; the
// SDK is served by no registry. No real tracking.
package app.di;

import com.squareup.moshi.Moshi;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.common.LibraryInfoBuilder;

import io.reactivex.Scheduler;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ReporterFactory implements Factory<Reporter> {
  private ReporterFactory() {}

  @Override
  public Reporter get() {
    return new Reporter();
  }

  public static ReporterFactory create(
      Provider<Measurement.Builder> measurementProvider,
      Provider<Scheduler> dispatcherProvider,
      Provider<Moshi> moshiProvider,
      Provider<LibraryInfoBuilder> libraryInfoProvider,
      Provider<DeviceMeasurement> deviceMeasurementProvider,
      Provider<Store> storeProvider,
      Provider<AppState> appStateProvider) {
    return new ReporterFactory();
  }
}
