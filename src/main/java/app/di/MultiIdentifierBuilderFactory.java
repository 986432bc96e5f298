/*
 * Creates a MultiIdentifierBuilder from a Moshi, a LibraryInfoBuilder, a DeviceMeasurement and a
 * Scheduler, each supplied by its own provider. get() resolves the four providers in constructor
 * order on every call and forwards them through newInstance().
 */
package app.di;

import dagger.internal.Factory;
import javax.inject.Provider;

import io.reactivex.Scheduler;

import com.squareup.moshi.Moshi;

import de.infonline.lib.iomb.measurements.common.LibraryInfoBuilder;
import de.infonline.lib.iomb.measurements.common.MultiIdentifierBuilder;

public final class MultiIdentifierBuilderFactory implements Factory<MultiIdentifierBuilder> {
  private final Provider<Moshi> moshiProvider;

  private final Provider<LibraryInfoBuilder> libraryInfoProvider;

  /**
   * Yields the DeviceMeasurement; in RootComponentImpl it is the child component's memoized
   * instance, also handed to the reporter factory.
   */
  private final Provider<DeviceMeasurement> componentProvider;

  /**
   * In RootComponentImpl this Scheduler comes from DispatcherModule.dispatcher() for the child's
   * Measurement.Builder, not from the root's logger() Scheduler.
   */
  private final Provider<Scheduler> dispatcherProvider;

  public MultiIdentifierBuilderFactory(
      Provider<Moshi> moshiProvider,
      Provider<LibraryInfoBuilder> libraryInfoProvider,
      Provider<DeviceMeasurement> componentProvider,
      Provider<Scheduler> dispatcherProvider) {
    this.moshiProvider = moshiProvider;
    this.libraryInfoProvider = libraryInfoProvider;
    this.componentProvider = componentProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public MultiIdentifierBuilder get() {
    // In RootComponentImpl, resolving componentProvider can trigger the first build of the
    // DeviceMeasurement along with its Identifier and network monitor.
    return newInstance(
        moshiProvider.get(),
        libraryInfoProvider.get(),
        componentProvider.get(),
        dispatcherProvider.get());
  }

  public static MultiIdentifierBuilderFactory create(
      Provider<Moshi> moshiProvider,
      Provider<LibraryInfoBuilder> libraryInfoProvider,
      Provider<DeviceMeasurement> componentProvider,
      Provider<Scheduler> dispatcherProvider) {
    return new MultiIdentifierBuilderFactory(
        moshiProvider, libraryInfoProvider, componentProvider, dispatcherProvider);
  }

  /**
   * Argument order follows the MultiIdentifierBuilder constructor: Moshi, library info, device
   * measurement, then the Scheduler dispatcher.
   */
  public static MultiIdentifierBuilder newInstance(
      Moshi moshi,
      LibraryInfoBuilder libraryInfoBuilder,
      DeviceMeasurement deviceMeasurement,
      Scheduler dispatcher) {
    return new MultiIdentifierBuilder(moshi, libraryInfoBuilder, deviceMeasurement, dispatcher);
  }
}
