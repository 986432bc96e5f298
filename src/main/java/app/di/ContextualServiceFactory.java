/*
 * Creates a ContextualService from an Android Context, a ComponentProvider and a Scheduler, each
 * pulled from its provider on every get().
 */
package app.di;

import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

import io.reactivex.Scheduler;

public final class ContextualServiceFactory implements Factory<ContextualService> {
  private final Provider<Context> contextProvider;

  private final Provider<ComponentProvider> componentProvider;

  /**
   * Yields the Scheduler; RootComponentImpl passes its memoized dispatcher provider here, whose
   * value comes from MeasurementDependencies.logger().
   */
  private final Provider<Scheduler> configProvider;

  public ContextualServiceFactory(
      Provider<Context> contextProvider,
      Provider<ComponentProvider> componentProvider,
      Provider<Scheduler> configProvider) {
    this.contextProvider = contextProvider;
    this.componentProvider = componentProvider;
    this.configProvider = configProvider;
  }

  @Override
  public ContextualService get() {
    // Providers are resolved left to right, Context first, so if an earlier provider throws, the
    // later ones are never asked.
    return newInstance(contextProvider.get(), componentProvider.get(), configProvider.get());
  }

  public static ContextualServiceFactory create(
      Provider<Context> contextProvider,
      Provider<ComponentProvider> componentProvider,
      Provider<Scheduler> configProvider) {
    return new ContextualServiceFactory(contextProvider, componentProvider, configProvider);
  }

  /**
   * Argument order must match the ContextualService constructor; the third provider's Scheduler arrives
   * here as dispatcher.
   */
  public static ContextualService newInstance(
      Context context, ComponentProvider componentProvider, Scheduler dispatcher) {
    return new ContextualService(context, componentProvider, dispatcher);
  }
}
