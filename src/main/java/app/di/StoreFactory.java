/*
 * Creates a new Store per get(); create() returns one shared factory, built lazily through the
 * holder class.
 */
package app.di;

import dagger.internal.Factory;

public final class StoreFactory implements Factory<Store> {


  @Override
  public Store get() {
    return newInstance();
  }

  public static StoreFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Store newInstance() {
    return new Store();
  }

  private static final class InstanceHolder {
    private static final StoreFactory INSTANCE = new StoreFactory();
  }
}
