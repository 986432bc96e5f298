/*
 * Exposes MeasurementDependencies.moshi() as a Moshi provider, asking the dependencies object on
 * each get().
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.squareup.moshi.Moshi;

public final class MoshiFactory implements Factory<Moshi> {
  private final MeasurementDependencies componentProvider;

  public MoshiFactory(MeasurementDependencies componentProvider) {
    this.componentProvider = componentProvider;
  }

  @Override
  public Moshi get() {
    return provideMoshi(componentProvider);
  }

  public static MoshiFactory create(MeasurementDependencies componentProvider) {
    return new MoshiFactory(componentProvider);
  }

  public static Moshi provideMoshi(MeasurementDependencies componentProvider) {
    // A null Moshi raises NullPointerException; RootComponentImpl caches the first successful
    // result at root level.
    return Preconditions.checkNotNullFromProvides(componentProvider.moshi());
  }
}
