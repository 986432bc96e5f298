/*
 * Builds a MeasurementPlugin from the measurement builder and a Moshi instance, both read from
 * providers on each get().
 */
package app.di;

import dagger.internal.Factory;
import javax.inject.Provider;

import com.squareup.moshi.Moshi;

import de.infonline.lib.iomb.measurements.Measurement;

public final class MeasurementPluginFactory implements Factory<MeasurementPlugin> {
  private final Provider<Measurement.Builder> measurementProvider;

  private final Provider<Moshi> moshiProvider;

  public MeasurementPluginFactory(
      Provider<Measurement.Builder> measurementProvider, Provider<Moshi> moshiProvider) {
    this.measurementProvider = measurementProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public MeasurementPlugin get() {
    // In RootComponentImpl the Moshi is the root's memoized MeasurementDependencies.moshi(), so
    // child components share one Moshi while each has its own Measurement.Builder.
    return newInstance(measurementProvider.get(), moshiProvider.get());
  }

  public static MeasurementPluginFactory create(
      Provider<Measurement.Builder> measurementProvider, Provider<Moshi> moshiProvider) {
    return new MeasurementPluginFactory(measurementProvider, moshiProvider);
  }

  public static MeasurementPlugin newInstance(Measurement.Builder builder, Moshi moshi) {
    return new MeasurementPlugin(builder, moshi);
  }
}
