package app.di;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.iomb.IOMBSetup;

/**
 * Holds the module directly and only the IOMBSetup behind a provider; each get() asks the module
 * for a Measurement.Builder built from the current setup.
 */
public final class MeasurementSetupFactory implements pb.b_2<Measurement.Builder> {
  private final MeasurementModule moduleProvider;

  private final yc.a_2<IOMBSetup> setupProvider;

  public MeasurementSetupFactory(
      MeasurementModule moduleProvider, yc.a_2<IOMBSetup> setupProvider) {
    this.moduleProvider = moduleProvider;
    this.setupProvider = setupProvider;
  }

  @Override
  public Measurement.Builder get() {
    return provideMeasurement(moduleProvider, setupProvider.get());
  }

  public static MeasurementSetupFactory create(
      MeasurementModule moduleProvider, yc.a_2<IOMBSetup> setupProvider) {
    return new MeasurementSetupFactory(moduleProvider, setupProvider);
  }

  public static Measurement.Builder provideMeasurement(
      MeasurementModule moduleProvider, IOMBSetup setup) {
    return pb.d_2.c(moduleProvider.createMeasurement(setup));
  }
}
