/*
 * Produces the Plugin set by passing three ready-built plugins to MeasurementModule.createPlugins.
 * get() first resolves the lifecycle tracker, the network-aware Tracker and the ClearProofToken
 * from their providers, in that order, then delegates, and the module builds the set from them.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

import de.infonline.lib.iomb.plugins.AutoAppLifecycleTracker;
import de.infonline.lib.iomb.plugins.ClearProofToken;

import java.util.Set;

public final class PluginSetFactory implements Factory<Set<? extends Plugin>> {
  private final MeasurementModule moduleProvider;

  private final Provider<AutoAppLifecycleTracker> trackerProvider;

  /**
   * Supplies the network-aware Tracker that NetworkAwareFactory builds in RootComponentImpl.
   */
  private final Provider<Tracker> clientProvider;

  private final Provider<ClearProofToken> tokenProvider;

  public PluginSetFactory(
      MeasurementModule moduleProvider,
      Provider<AutoAppLifecycleTracker> trackerProvider,
      Provider<Tracker> clientProvider,
      Provider<ClearProofToken> tokenProvider) {
    this.moduleProvider = moduleProvider;
    this.trackerProvider = trackerProvider;
    this.clientProvider = clientProvider;
    this.tokenProvider = tokenProvider;
  }

  @Override
  public Set<? extends Plugin> get() {
    return provideSet(
        moduleProvider, trackerProvider.get(), clientProvider.get(), tokenProvider.get());
  }

  public static PluginSetFactory create(
      MeasurementModule moduleProvider,
      Provider<AutoAppLifecycleTracker> trackerProvider,
      Provider<Tracker> clientProvider,
      Provider<ClearProofToken> tokenProvider) {
    return new PluginSetFactory(moduleProvider, trackerProvider, clientProvider, tokenProvider);
  }

  public static Set<? extends Plugin> provideSet(
      MeasurementModule moduleProvider,
      AutoAppLifecycleTracker autoAppLifecycleTracker,
      Tracker networkAwareClient,
      ClearProofToken clearProofToken) {
    // Throws NullPointerException if createPlugins returns null; RootComponentImpl memoizes the
    // set, so each child component builds its plugins once.
    return Preconditions.checkNotNullFromProvides(
        moduleProvider.createPlugins(
            autoAppLifecycleTracker, networkAwareClient, clearProofToken));
  }
}
