package app.di;

import de.infonline.lib.iomb.plugins.AutoAppLifecycleTracker;

/**
 * Each get() builds a new AutoAppLifecycleTracker from the current dispatcher and lifecycle owner;
 * both o_2 types are fully qualified because they share a simple name.
 */
public final class AppLifecycleTrackerFactory implements pb.b_2<AutoAppLifecycleTracker> {
  private final yc.a_2<bc.o_2> dispatcherProvider;

  private final yc.a_2<androidx.lifecycle.o_2> lifecycleProvider;

  public AppLifecycleTrackerFactory(
      yc.a_2<bc.o_2> dispatcherProvider, yc.a_2<androidx.lifecycle.o_2> lifecycleProvider) {
    this.dispatcherProvider = dispatcherProvider;
    this.lifecycleProvider = lifecycleProvider;
  }

  @Override
  public AutoAppLifecycleTracker get() {
    return newInstance(dispatcherProvider.get(), lifecycleProvider.get());
  }

  public static AppLifecycleTrackerFactory create(
      yc.a_2<bc.o_2> dispatcherProvider, yc.a_2<androidx.lifecycle.o_2> lifecycleProvider) {
    return new AppLifecycleTrackerFactory(dispatcherProvider, lifecycleProvider);
  }

  public static AutoAppLifecycleTracker newInstance(
      bc.o_2 dispatcher, androidx.lifecycle.o_2 lifecycleOwner) {
    return new AutoAppLifecycleTracker(dispatcher, lifecycleOwner);
  }
}
