/*
 * Narrows ObjectQueue so take declares no Throwable, sparing callers the checked handling.
 */
package collection;

public interface TakeQueue<T> extends ObjectQueue<T> {
  @Override T take();
}
