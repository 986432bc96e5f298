/*
 * Builds the root Component from a ContextualService and a Scheduler, both read from their
 * providers on every get().
 */
package app.di;

import dagger.internal.Factory;
import javax.inject.Provider;

import io.reactivex.Scheduler;

public final class ComponentRootFactory implements Factory<Component> {
  private final Provider<ContextualService> componentProvider;

  private final Provider<Scheduler> dispatcherProvider;

  public ComponentRootFactory(
      Provider<ContextualService> componentProvider, Provider<Scheduler> dispatcherProvider) {
    this.componentProvider = componentProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public Component get() {
    // In RootComponentImpl both the ContextualService and this call use the same memoized
    // dispatcher provider, so they receive one Scheduler instance.
    return newInstance(componentProvider.get(), dispatcherProvider.get());
  }

  public static ComponentRootFactory create(
      Provider<ContextualService> componentProvider, Provider<Scheduler> dispatcherProvider) {
    return new ComponentRootFactory(componentProvider, dispatcherProvider);
  }

  public static Component newInstance(
      ContextualService contextualService, Scheduler dispatcher) {
    return new Component(contextualService, dispatcher);
  }
}
