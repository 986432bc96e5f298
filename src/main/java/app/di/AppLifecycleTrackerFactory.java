/*
 * Adapts the AutoAppLifecycleTracker constructor to the injection Provider interface, taking a
 * Scheduler and a LifecycleOwner from two injected providers. Callers either keep a factory from
 * create() and call get(), or call newInstance() with values they already hold; both paths end in
 * the same constructor call.
 */
package app.di;

import androidx.lifecycle.LifecycleOwner;
import dagger.internal.Factory;
import io.reactivex.Scheduler;
import javax.inject.Provider;

import de.infonline.lib.iomb.plugins.AutoAppLifecycleTracker;

/**
 * Each get() builds a new AutoAppLifecycleTracker from the current dispatcher and lifecycle owner.
 */
public final class AppLifecycleTrackerFactory implements Factory<AutoAppLifecycleTracker> {
  private final Provider<Scheduler> dispatcherProvider;

  private final Provider<LifecycleOwner> lifecycleProvider;

  public AppLifecycleTrackerFactory(
      Provider<Scheduler> dispatcherProvider, Provider<LifecycleOwner> lifecycleProvider) {
    this.dispatcherProvider = dispatcherProvider;
    this.lifecycleProvider = lifecycleProvider;
  }

  @Override
  public AutoAppLifecycleTracker get() {
    // The Scheduler is fetched before the LifecycleOwner, and both on every call; any caching
    // comes from a wrapper such as DoubleCheck.
    return newInstance(dispatcherProvider.get(), lifecycleProvider.get());
  }

  public static AppLifecycleTrackerFactory create(
      Provider<Scheduler> dispatcherProvider, Provider<LifecycleOwner> lifecycleProvider) {
    return new AppLifecycleTrackerFactory(dispatcherProvider, lifecycleProvider);
  }

  public static AutoAppLifecycleTracker newInstance(
      Scheduler dispatcher, LifecycleOwner lifecycleOwner) {
    return new AutoAppLifecycleTracker(dispatcher, lifecycleOwner);
  }
}
