// Stand-in for a Dagger factory of the measurement SDK's graph that the first commit lacks; the
// SDK is served by no registry. No real tracking.
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class AppStateFactory implements Factory<AppState> {
  private AppStateFactory() {}

  @Override
  public AppState get() {
    return new AppState();
  }

  public static AppStateFactory create(Provider<Context> contextProvider) {
    return new AppStateFactory();
  }
}
