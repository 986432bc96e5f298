/*
 * Supplies a ComponentProvider that wraps the IombComponent builder taken from the injected
 * provider.
 */
package app.di;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ComponentProviderFactory implements Factory<ComponentProvider> {
  private final Provider<IombComponent.IombComponentBuilder> builderProvider;

  public ComponentProviderFactory(
      Provider<IombComponent.IombComponentBuilder> builderProvider) {
    this.builderProvider = builderProvider;
  }

  @Override
  public ComponentProvider get() {
    return newInstance(builderProvider.get());
  }

  public static ComponentProviderFactory create(
      Provider<IombComponent.IombComponentBuilder> builderProvider) {
    return new ComponentProviderFactory(builderProvider);
  }

  /**
   * In RootComponentImpl the builder is an IombComponentBuilderImpl tied to the root, created once
   * because the result is memoized.
   */
  public static ComponentProvider newInstance(IombComponent.IombComponentBuilder builder) {
    return new ComponentProvider(builder);
  }
}
