package app.di;

import de.infonline.lib.iomb.measurements.Measurement;

/**
 * Each get() builds a new MeasurementWrapper, so a caller holding this factory directly gets a new
 * wrapper every time.
 */
public final class MeasurementWrapperFactory implements pb.b_2<MeasurementWrapper> {
  private final yc.a_2<Measurement.Builder> measurementProvider;

  public MeasurementWrapperFactory(yc.a_2<Measurement.Builder> measurementProvider) {
    this.measurementProvider = measurementProvider;
  }

  @Override
  public MeasurementWrapper get() {
    return newInstance(measurementProvider.get());
  }

  public static MeasurementWrapperFactory create(
      yc.a_2<Measurement.Builder> measurementProvider) {
    return new MeasurementWrapperFactory(measurementProvider);
  }

  public static MeasurementWrapper newInstance(Measurement.Builder builder) {
    return new MeasurementWrapper(builder);
  }
}
