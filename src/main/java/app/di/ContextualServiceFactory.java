package app.di;

import android.content.Context;

import bc.o_2;

/**
 * Each get() asks all three providers again and builds a new ContextualService from their current
 * values.
 */
public final class ContextualServiceFactory implements pb.b_2<ContextualService> {
  private final yc.a_2<Context> contextProvider;

  private final yc.a_2<ComponentProvider> componentProvider;

  private final yc.a_2<o_2> configProvider;

  public ContextualServiceFactory(
      yc.a_2<Context> contextProvider,
      yc.a_2<ComponentProvider> componentProvider,
      yc.a_2<o_2> configProvider) {
    this.contextProvider = contextProvider;
    this.componentProvider = componentProvider;
    this.configProvider = configProvider;
  }

  @Override
  public ContextualService get() {
    return newInstance(contextProvider.get(), componentProvider.get(), configProvider.get());
  }

  public static ContextualServiceFactory create(
      yc.a_2<Context> contextProvider,
      yc.a_2<ComponentProvider> componentProvider,
      yc.a_2<o_2> configProvider) {
    return new ContextualServiceFactory(contextProvider, componentProvider, configProvider);
  }

  /**
   * Argument order must match the ContextualService constructor; the third provider's o_2 arrives
   * here as dispatcher.
   */
  public static ContextualService newInstance(
      Context context, ComponentProvider componentProvider, o_2 dispatcher) {
    return new ContextualService(context, componentProvider, dispatcher);
  }
}
