package collection;

/**
 * An interface for storing and retrieving items.
 */
public interface ObjectQueue<T> {
  /** Return true if the queue contains no items. */
  boolean isEmpty();

  /** Add a new element to the queue. */
  boolean offer(T object);

  /** Remove an element from the queue. */
  T take() throws Throwable;

  /** Clear out the contents of the queue. */
  void clear();
}
