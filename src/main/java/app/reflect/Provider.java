/*
 * Supplies a value of type T each time get is called.
 */
package app.reflect;

public interface Provider<T> {
  T get();
}
