/*
 * Plugs DispatcherModule's dispatcher rule into the provider graph: the module instance is held
 * directly, while the Measurement.Builder comes through a provider and is resolved on each call.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import io.reactivex.Scheduler;

import de.infonline.lib.iomb.measurements.Measurement;

/**
 * Each get() resolves the Measurement.Builder first, then asks DispatcherModule.dispatcher() to
 * derive the Scheduler from it.
 */
public final class DispatcherFromMeasurement implements Factory<Scheduler> {
  /**
   * A plain module object rather than a Provider; the same DispatcherModule serves every get().
   */
  private final DispatcherModule moduleProvider;

  private final Provider<Measurement.Builder> measurementProvider;

  public DispatcherFromMeasurement(
      DispatcherModule moduleProvider, Provider<Measurement.Builder> measurementProvider) {
    this.moduleProvider = moduleProvider;
    this.measurementProvider = measurementProvider;
  }

  @Override
  public Scheduler get() {
    return provideDispatcher(moduleProvider, measurementProvider.get());
  }

  public static DispatcherFromMeasurement create(
      DispatcherModule moduleProvider, Provider<Measurement.Builder> measurementProvider) {
    return new DispatcherFromMeasurement(moduleProvider, measurementProvider);
  }

  public static Scheduler provideDispatcher(
      DispatcherModule moduleProvider, Measurement.Builder measurement) {
    // checkNotNullFromProvides throws NullPointerException if dispatcher() returns null, so
    // callers get a non-null Scheduler or an exception.
    return Preconditions.checkNotNullFromProvides(moduleProvider.dispatcher(measurement));
  }
}
