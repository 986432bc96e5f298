package app.di;

import de.infonline.lib.iomb.plugins.AutoAppLifecycleTracker;
import de.infonline.lib.iomb.plugins.ClearProofToken;

import java.util.Set;

/**
 * Resolves the three plugin providers on each get() and lets the module assemble the set; the
 * module itself is held directly, not behind a provider.
 */
public final class PluginSetFactory implements pb.b_2<Set<? extends Plugin>> {
  private final MeasurementModule moduleProvider;

  private final yc.a_2<AutoAppLifecycleTracker> trackerProvider;

  private final yc.a_2<Tracker> clientProvider;

  private final yc.a_2<ClearProofToken> tokenProvider;

  public PluginSetFactory(
      MeasurementModule moduleProvider,
      yc.a_2<AutoAppLifecycleTracker> trackerProvider,
      yc.a_2<Tracker> clientProvider,
      yc.a_2<ClearProofToken> tokenProvider) {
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
      yc.a_2<AutoAppLifecycleTracker> trackerProvider,
      yc.a_2<Tracker> clientProvider,
      yc.a_2<ClearProofToken> tokenProvider) {
    return new PluginSetFactory(moduleProvider, trackerProvider, clientProvider, tokenProvider);
  }

  /**
   * The Tracker arrives as networkAwareClient; the order must match createPlugins: lifecycle
   * tracker, Tracker, then ClearProofToken.
   */
  public static Set<? extends Plugin> provideSet(
      MeasurementModule moduleProvider,
      AutoAppLifecycleTracker autoAppLifecycleTracker,
      Tracker networkAwareClient,
      ClearProofToken clearProofToken) {
    return pb.d_2.c(
        moduleProvider.createPlugins(
            autoAppLifecycleTracker, networkAwareClient, clearProofToken));
  }
}
