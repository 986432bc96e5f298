// Stand-in for a Dagger factory of the measurement SDK's graph that the first commit lacks; the
// SDK is served by no registry. No real tracking.
package app.di;

import android.content.Context;

import io.reactivex.Scheduler;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class AppPluginFactory implements Factory<Identifier> {
  private AppPluginFactory() {}

  @Override
  public Identifier get() {
    return new Identifier();
  }

  public static AppPluginFactory create(
      Provider<Context> contextProvider, Provider<Scheduler> dispatcherProvider) {
    return new AppPluginFactory();
  }
}
