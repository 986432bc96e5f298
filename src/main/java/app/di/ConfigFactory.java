/*
 * Stateless factory producing a fresh Config per get(); create() returns one shared factory, built
 * lazily through the holder class.
 */
package app.di;

import dagger.internal.Factory;

public final class ConfigFactory implements Factory<Config> {


  @Override
  public Config get() {
    return newInstance();
  }

  public static ConfigFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Config newInstance() {
    return new Config();
  }

  private static final class InstanceHolder {
    private static final ConfigFactory INSTANCE = new ConfigFactory();
  }
}
