/*
 * Exposes the Scheduler held by MeasurementDependencies as a provider that other factories can
 * depend on.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.reactivex.Scheduler;

/**
 * The Scheduler supplied here is whatever MeasurementDependencies.logger() returns, read again on each
 * get().
 */
public final class ExecutorFactory implements Factory<Scheduler> {
  private final MeasurementDependencies componentProvider;

  public ExecutorFactory(MeasurementDependencies componentProvider) {
    this.componentProvider = componentProvider;
  }

  @Override
  public Scheduler get() {
    return provideExecutor(componentProvider);
  }

  public static ExecutorFactory create(MeasurementDependencies componentProvider) {
    return new ExecutorFactory(componentProvider);
  }

  public static Scheduler provideExecutor(MeasurementDependencies componentProvider) {
    // A null from logger() becomes a NullPointerException here instead of reaching components
    // built on this Scheduler.
    return Preconditions.checkNotNullFromProvides(componentProvider.logger());
  }
}
