// Stand-in for a Dagger factory of the measurement SDK's graph that the first commit lacks; the
// SDK is served by no registry. No real tracking.
package app.di;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.common.LibraryInfoBuilder;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class LibraryInfoBuilderFactory implements Factory<LibraryInfoBuilder> {
  private LibraryInfoBuilderFactory() {}

  @Override
  public LibraryInfoBuilder get() {
    return new LibraryInfoBuilder();
  }

  public static LibraryInfoBuilderFactory create(
      Provider<Measurement.Builder> measurementProvider) {
    return new LibraryInfoBuilderFactory();
  }
}
