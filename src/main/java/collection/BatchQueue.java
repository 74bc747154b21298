package collection;

public interface BatchQueue<T> extends ObjectQueue<T> {
  /**
   * Callers may ignore the returned mode.
   */
  @SuppressWarnings("UnusedReturnValue")
  int requestMode(int mode);
}
