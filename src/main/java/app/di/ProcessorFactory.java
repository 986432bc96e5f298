/*
 * Hands out a new DefaultEventQueue per get(); create() returns one shared factory, built lazily
 * through the holder class.
 */
package app.di;

import dagger.internal.Factory;

public final class ProcessorFactory implements Factory<DefaultEventQueue> {


  @Override
  public DefaultEventQueue get() {
    return newInstance();
  }

  public static ProcessorFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DefaultEventQueue newInstance() {
    return new DefaultEventQueue();
  }

  private static final class InstanceHolder {
    private static final ProcessorFactory INSTANCE = new ProcessorFactory();
  }
}
