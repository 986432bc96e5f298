/*
 * Builds ClearProofToken plugins from a Scheduler, a LifecycleOwner and an AppState, each drawn
 * from its own provider. get() resolves all three in constructor order and passes them through
 * newInstance(), so that static method is the one place that calls the constructor.
 */
package app.di;

import androidx.lifecycle.LifecycleOwner;
import dagger.internal.Factory;
import io.reactivex.Scheduler;
import javax.inject.Provider;

import de.infonline.lib.iomb.plugins.ClearProofToken;

/**
 * Scheduler and LifecycleOwner differ, so swapping the scheduler and lifecycle providers fails to
 * compile.
 */
public final class ClearProofTokenFactory implements Factory<ClearProofToken> {
  private final Provider<Scheduler> schedulerProvider;

  private final Provider<LifecycleOwner> lifecycleProvider;

  /**
   * In RootComponentImpl this is the root's DoubleCheck-wrapped AppState, so tokens built in
   * different child components share one AppState instance.
   */
  private final Provider<AppState> trackerProvider;

  public ClearProofTokenFactory(
      Provider<Scheduler> schedulerProvider,
      Provider<LifecycleOwner> lifecycleProvider,
      Provider<AppState> trackerProvider) {
    this.schedulerProvider = schedulerProvider;
    this.lifecycleProvider = lifecycleProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public ClearProofToken get() {
    return newInstance(schedulerProvider.get(), lifecycleProvider.get(), trackerProvider.get());
  }

  public static ClearProofTokenFactory create(
      Provider<Scheduler> schedulerProvider,
      Provider<LifecycleOwner> lifecycleProvider,
      Provider<AppState> trackerProvider) {
    return new ClearProofTokenFactory(schedulerProvider, lifecycleProvider, trackerProvider);
  }

  public static ClearProofToken newInstance(
      Scheduler scheduler, LifecycleOwner lifecycleOwner, AppState appState) {
    return new ClearProofToken(scheduler, lifecycleOwner, appState);
  }
}
