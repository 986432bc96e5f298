package app.di;

import androidx.lifecycle.o_2;

/**
 * Supplies the androidx.lifecycle o_2 from MeasurementDependencies.lifecycleOwner(); each get()
 * asks the dependencies object again.
 */
public final class LifecycleOwnerFactory implements pb.b_2<o_2> {
  private final MeasurementDependencies componentProvider;

  public LifecycleOwnerFactory(MeasurementDependencies componentProvider) {
    this.componentProvider = componentProvider;
  }

  @Override
  public o_2 get() {
    return provideLifecycleOwner(componentProvider);
  }

  public static LifecycleOwnerFactory create(MeasurementDependencies componentProvider) {
    return new LifecycleOwnerFactory(componentProvider);
  }

  public static o_2 provideLifecycleOwner(MeasurementDependencies componentProvider) {
    return pb.d_2.c(componentProvider.lifecycleOwner());
  }
}
