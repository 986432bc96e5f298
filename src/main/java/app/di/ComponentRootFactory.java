package app.di;

import bc.o_2;

/**
 * Each get() builds a new Component from the current ContextualService and dispatcher; the
 * argument order matches the Component constructor.
 */
public final class ComponentRootFactory implements pb.b_2<Component> {
  private final yc.a_2<ContextualService> componentProvider;

  private final yc.a_2<o_2> dispatcherProvider;

  public ComponentRootFactory(
      yc.a_2<ContextualService> componentProvider, yc.a_2<o_2> dispatcherProvider) {
    this.componentProvider = componentProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public Component get() {
    return newInstance(componentProvider.get(), dispatcherProvider.get());
  }

  public static ComponentRootFactory create(
      yc.a_2<ContextualService> componentProvider, yc.a_2<o_2> dispatcherProvider) {
    return new ComponentRootFactory(componentProvider, dispatcherProvider);
  }

  public static Component newInstance(
      ContextualService contextualService, o_2 dispatcher) {
    return new Component(contextualService, dispatcher);
  }
}
