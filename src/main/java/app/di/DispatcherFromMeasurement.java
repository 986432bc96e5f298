package app.di;

import bc.o_2;

import de.infonline.lib.iomb.measurements.Measurement;

/**
 * Each get() resolves the Measurement.Builder first, then asks DispatcherModule.dispatcher() to
 * derive the o_2 from it.
 */
public final class DispatcherFromMeasurement implements pb.b_2<o_2> {
  private final DispatcherModule moduleProvider;

  private final yc.a_2<Measurement.Builder> measurementProvider;

  public DispatcherFromMeasurement(
      DispatcherModule moduleProvider, yc.a_2<Measurement.Builder> measurementProvider) {
    this.moduleProvider = moduleProvider;
    this.measurementProvider = measurementProvider;
  }

  @Override
  public o_2 get() {
    return provideDispatcher(moduleProvider, measurementProvider.get());
  }

  public static DispatcherFromMeasurement create(
      DispatcherModule moduleProvider, yc.a_2<Measurement.Builder> measurementProvider) {
    return new DispatcherFromMeasurement(moduleProvider, measurementProvider);
  }

  public static o_2 provideDispatcher(
      DispatcherModule moduleProvider, Measurement.Builder measurement) {
    return pb.d_2.c(moduleProvider.dispatcher(measurement));
  }
}
