/*
 * Records a wall-clock start time at construction and builds start and finish messages. The finish
 * message reports the milliseconds elapsed since that start.
 */
package logging;

public class TimedSpan {

  private final CharSequence message;
  private final long startTime;

  @SuppressWarnings("WeakerAccess")
  public TimedSpan(final CharSequence message) {
    this.message = message;
    startTime = System.currentTimeMillis();
  }

  public CharSequence startMessage() {
    return message + " start";
  }

  /**
   * Elapsed time is measured on each call, so two calls report different durations. A span started
   * at 1000 and finished at 1250 reads name finish (250ms).
   */
  public CharSequence finishMessage() {
    final long endTime = System.currentTimeMillis();
    return new StringBuilder(message + " finish (")
        .append(endTime - startTime)
        .append("ms)");
  }

}
