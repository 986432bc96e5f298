/*
 * Bridges MeasurementDependencies into the provider graph as the LifecycleOwner source that
 * RootComponentImpl hands to the lifecycle tracker and ClearProofToken factories.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import androidx.lifecycle.LifecycleOwner;

/**
 * Supplies the androidx.lifecycle LifecycleOwner from MeasurementDependencies.lifecycleOwner(); each get()
 * asks the dependencies object again.
 */
public final class LifecycleOwnerFactory implements Factory<LifecycleOwner> {
  private final MeasurementDependencies componentProvider;

  public LifecycleOwnerFactory(MeasurementDependencies componentProvider) {
    this.componentProvider = componentProvider;
  }

  @Override
  public LifecycleOwner get() {
    return provideLifecycleOwner(componentProvider);
  }

  public static LifecycleOwnerFactory create(MeasurementDependencies componentProvider) {
    return new LifecycleOwnerFactory(componentProvider);
  }

  public static LifecycleOwner provideLifecycleOwner(MeasurementDependencies componentProvider) {
    // A null lifecycleOwner() becomes a NullPointerException; RootComponentImpl wraps this factory
    // in DoubleCheck, so a successful result is reused.
    return Preconditions.checkNotNullFromProvides(componentProvider.lifecycleOwner());
  }
}
