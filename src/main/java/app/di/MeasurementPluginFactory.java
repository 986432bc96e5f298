package app.di;

import com.squareup.moshi.Moshi;

import de.infonline.lib.iomb.measurements.Measurement;

/**
 * Each get() builds a new MeasurementPlugin; the Measurement.Builder and Moshi both come from
 * providers and are resolved only inside get().
 */
public final class MeasurementPluginFactory implements pb.b_2<MeasurementPlugin> {
  private final yc.a_2<Measurement.Builder> measurementProvider;

  private final yc.a_2<Moshi> moshiProvider;

  public MeasurementPluginFactory(
      yc.a_2<Measurement.Builder> measurementProvider, yc.a_2<Moshi> moshiProvider) {
    this.measurementProvider = measurementProvider;
    this.moshiProvider = moshiProvider;
  }

  @Override
  public MeasurementPlugin get() {
    return newInstance(measurementProvider.get(), moshiProvider.get());
  }

  public static MeasurementPluginFactory create(
      yc.a_2<Measurement.Builder> measurementProvider, yc.a_2<Moshi> moshiProvider) {
    return new MeasurementPluginFactory(measurementProvider, moshiProvider);
  }

  public static MeasurementPlugin newInstance(Measurement.Builder builder, Moshi moshi) {
    return new MeasurementPlugin(builder, moshi);
  }
}
