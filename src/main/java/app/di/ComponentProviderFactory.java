package app.di;

/**
 * Each get() wraps the current IombComponentBuilder in a new ComponentProvider; RootComponentImpl
 * makes a new builder per call too.
 */
public final class ComponentProviderFactory implements pb.b_2<ComponentProvider> {
  private final yc.a_2<IombComponent.IombComponentBuilder> builderProvider;

  public ComponentProviderFactory(
      yc.a_2<IombComponent.IombComponentBuilder> builderProvider) {
    this.builderProvider = builderProvider;
  }

  @Override
  public ComponentProvider get() {
    return newInstance(builderProvider.get());
  }

  public static ComponentProviderFactory create(
      yc.a_2<IombComponent.IombComponentBuilder> builderProvider) {
    return new ComponentProviderFactory(builderProvider);
  }

  public static ComponentProvider newInstance(IombComponent.IombComponentBuilder builder) {
    return new ComponentProvider(builder);
  }
}
