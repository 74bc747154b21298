/*
 * Re-declares get as the single abstract method, so lambdas can implement it.
 */
package collection;

import functions.Supplier;

@FunctionalInterface public interface ValueSupplier<T> extends Supplier<T> {
  @Override T get();
}
