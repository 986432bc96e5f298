package app.di;

import de.infonline.lib.iomb.plugins.ClearProofToken;

/**
 * Two types share the simple name o_2, so both are fully qualified; they differ, so swapping the
 * scheduler and lifecycle providers fails to compile.
 */
public final class ClearProofTokenFactory implements pb.b_2<ClearProofToken> {
  private final yc.a_2<bc.o_2> schedulerProvider;

  private final yc.a_2<androidx.lifecycle.o_2> lifecycleProvider;

  private final yc.a_2<AppState> trackerProvider;

  public ClearProofTokenFactory(
      yc.a_2<bc.o_2> schedulerProvider,
      yc.a_2<androidx.lifecycle.o_2> lifecycleProvider,
      yc.a_2<AppState> trackerProvider) {
    this.schedulerProvider = schedulerProvider;
    this.lifecycleProvider = lifecycleProvider;
    this.trackerProvider = trackerProvider;
  }

  @Override
  public ClearProofToken get() {
    return newInstance(schedulerProvider.get(), lifecycleProvider.get(), trackerProvider.get());
  }

  public static ClearProofTokenFactory create(
      yc.a_2<bc.o_2> schedulerProvider,
      yc.a_2<androidx.lifecycle.o_2> lifecycleProvider,
      yc.a_2<AppState> trackerProvider) {
    return new ClearProofTokenFactory(schedulerProvider, lifecycleProvider, trackerProvider);
  }

  /**
   * Each call builds a new ClearProofToken.
   */
  public static ClearProofToken newInstance(
      bc.o_2 scheduler, androidx.lifecycle.o_2 lifecycleOwner, AppState appState) {
    return new ClearProofToken(scheduler, lifecycleOwner, appState);
  }
}
