package collection;

public interface BatchQueue<T> extends ObjectQueue<T> {
  /**
   * Callers may ignore the returned count.
   */
  @SuppressWarnings("UnusedReturnValue")
  int drainTo(int maxElements);
}
