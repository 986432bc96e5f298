package app.di;

import bc.o_2;

import com.squareup.moshi.Moshi;

import de.infonline.lib.iomb.measurements.common.LibraryInfoBuilder;
import de.infonline.lib.iomb.measurements.common.MultiIdentifierBuilder;

/**
 * Each get() resolves all four providers and builds a new MultiIdentifierBuilder;
 * componentProvider is the one that yields the DeviceMeasurement.
 */
public final class MultiIdentifierBuilderFactory implements pb.b_2<MultiIdentifierBuilder> {
  private final yc.a_2<Moshi> moshiProvider;

  private final yc.a_2<LibraryInfoBuilder> libraryInfoProvider;

  private final yc.a_2<DeviceMeasurement> componentProvider;

  private final yc.a_2<o_2> dispatcherProvider;

  public MultiIdentifierBuilderFactory(
      yc.a_2<Moshi> moshiProvider,
      yc.a_2<LibraryInfoBuilder> libraryInfoProvider,
      yc.a_2<DeviceMeasurement> componentProvider,
      yc.a_2<o_2> dispatcherProvider) {
    this.moshiProvider = moshiProvider;
    this.libraryInfoProvider = libraryInfoProvider;
    this.componentProvider = componentProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public MultiIdentifierBuilder get() {
    return newInstance(
        moshiProvider.get(),
        libraryInfoProvider.get(),
        componentProvider.get(),
        dispatcherProvider.get());
  }

  public static MultiIdentifierBuilderFactory create(
      yc.a_2<Moshi> moshiProvider,
      yc.a_2<LibraryInfoBuilder> libraryInfoProvider,
      yc.a_2<DeviceMeasurement> componentProvider,
      yc.a_2<o_2> dispatcherProvider) {
    return new MultiIdentifierBuilderFactory(
        moshiProvider, libraryInfoProvider, componentProvider, dispatcherProvider);
  }

  /**
   * Argument order follows the MultiIdentifierBuilder constructor: Moshi, library info, device
   * measurement, then the o_2 dispatcher.
   */
  public static MultiIdentifierBuilder newInstance(
      Moshi moshi,
      LibraryInfoBuilder libraryInfoBuilder,
      DeviceMeasurement deviceMeasurement,
      o_2 dispatcher) {
    return new MultiIdentifierBuilder(moshi, libraryInfoBuilder, deviceMeasurement, dispatcher);
  }
}
