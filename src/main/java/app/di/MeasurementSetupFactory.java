/*
 * Turns an IOMBSetup into a Measurement.Builder by delegating to
 * MeasurementModule.createMeasurement and rejecting a null result.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.iomb.IOMBSetup;

public final class MeasurementSetupFactory implements Factory<Measurement.Builder> {
  /**
   * Held directly, not through a Provider; RootComponentImpl passes a new MeasurementModule for
   * each child component it builds.
   */
  private final MeasurementModule moduleProvider;

  private final Provider<IOMBSetup> setupProvider;

  public MeasurementSetupFactory(
      MeasurementModule moduleProvider, Provider<IOMBSetup> setupProvider) {
    this.moduleProvider = moduleProvider;
    this.setupProvider = setupProvider;
  }

  @Override
  public Measurement.Builder get() {
    return provideMeasurement(moduleProvider, setupProvider.get());
  }

  public static MeasurementSetupFactory create(
      MeasurementModule moduleProvider, Provider<IOMBSetup> setupProvider) {
    return new MeasurementSetupFactory(moduleProvider, setupProvider);
  }

  public static Measurement.Builder provideMeasurement(
      MeasurementModule moduleProvider, IOMBSetup setup) {
    // Throws NullPointerException when createMeasurement returns null; RootComponentImpl memoizes
    // the result, giving one Builder per child component.
    return Preconditions.checkNotNullFromProvides(moduleProvider.createMeasurement(setup));
  }
}
