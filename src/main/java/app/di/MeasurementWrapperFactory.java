/*
 * Wraps the Measurement.Builder from its provider in a new MeasurementWrapper on every get().
 */
package app.di;

import dagger.internal.Factory;
import javax.inject.Provider;

import de.infonline.lib.iomb.measurements.Measurement;

public final class MeasurementWrapperFactory implements Factory<MeasurementWrapper> {
  private final Provider<Measurement.Builder> measurementProvider;

  public MeasurementWrapperFactory(Provider<Measurement.Builder> measurementProvider) {
    this.measurementProvider = measurementProvider;
  }

  @Override
  public MeasurementWrapper get() {
    // RootComponentImpl leaves this factory unmemoized, so each get() yields a new wrapper around
    // the same memoized Builder.
    return newInstance(measurementProvider.get());
  }

  public static MeasurementWrapperFactory create(
      Provider<Measurement.Builder> measurementProvider) {
    return new MeasurementWrapperFactory(measurementProvider);
  }

  public static MeasurementWrapper newInstance(Measurement.Builder builder) {
    return new MeasurementWrapper(builder);
  }
}
