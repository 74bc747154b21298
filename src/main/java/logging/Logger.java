/*
 * Defines one method per severity, each with a variant that also takes a Throwable. The
 * implementations shown either write to Android logging or filter and decorate messages before
 * delegating.
 */
package logging;

public interface Logger {
  void verbose(final CharSequence message);

  void error(final CharSequence message);

  void errorWithThrowable(final CharSequence message, final Throwable throwable);

  void warnWithThrowable(final CharSequence message, final Throwable throwable);

  void debugWithThrowable(final CharSequence message, final Throwable throwable);

  void info(final CharSequence message);

  void warn(final CharSequence message);

  void debug(final CharSequence message);

  void verboseWithThrowable(final CharSequence message, final Throwable throwable);
}
