/*
 * Filters each log call against a severity threshold fixed at construction, runs surviving
 * messages through the overridable decorate hook, and forwards them to a delegate logger.
 * Instances built without a delegate write to a shared, logcat-backed default logger. The
 * no-argument form takes the static minimum level current at that moment, so setMinimumLevel
 * affects only instances created afterwards. startSpan, logStart and logFinish log timed spans at
 * info level.
 */
package logging;

import com.logrocket.core.SDK;

public class LevelFilteredLogger implements Logger {

  /**
   * Starts at OFF, so loggers built with the no-argument constructor before setMinimumLevel runs
   * drop every message.
   */
  private static SDK.b_2 minimumLevel = SDK.b_2.OFF;
  private static Logger defaultLogger = new LogcatLogger();

  static public void setMinimumLevel(SDK.b_2 minLevel) {
    minimumLevel = minLevel;
  }

  private final Logger delegate;
  private final SDK.b_2 level;
  /**
   * Cached ordinal of level, which isLoggable compares against on each call.
   */
  private final int levelOrdinal;

  public LevelFilteredLogger() {
    this(minimumLevel);
  }

  public LevelFilteredLogger(final SDK.b_2 level) {
    this.delegate = defaultLogger;
    this.level = level;
    this.levelOrdinal = level.ordinal();
  }

  public LevelFilteredLogger(final LevelFilteredLogger delegate) {
    // Copying the delegate's threshold keeps a chain filtering consistently. Each message passes
    // through this object's decorate first and then through the delegate's.
    this.delegate = delegate;
    this.level = delegate.level;
    this.levelOrdinal = delegate.levelOrdinal;
  }

  protected CharSequence decorate(CharSequence message) {
    return message;
  }

  @Override public void verbose(CharSequence message) {
    if(isLoggable(SDK.b_2.VERBOSE)) {
      delegate.verbose(decorate(message));
    }
  }

  @Override public void error(CharSequence message) {
    if(isLoggable(SDK.b_2.ERROR)) {
      delegate.error(decorate(message));
    }
  }

  @Override public void errorWithThrowable(CharSequence message, Throwable throwable) {
    if(isLoggable(SDK.b_2.ERROR)) {
      delegate.errorWithThrowable(decorate(message), throwable);
    }
  }

  @Override public void warnWithThrowable(CharSequence message, Throwable throwable) {
    if(isLoggable(SDK.b_2.WARN)) {
      delegate.warnWithThrowable(decorate(message), throwable);
    }
  }

  @Override public void debugWithThrowable(CharSequence message, Throwable throwable) {
    if(isLoggable(SDK.b_2.DEBUG)) {
      delegate.debugWithThrowable(decorate(message), throwable);
    }
  }

  @Override public void info(CharSequence message) {
    if (isLoggable(SDK.b_2.INFO)) {
      delegate.info(decorate(message));
    }
  }

  @Override public void warn(CharSequence message) {
    if (isLoggable(SDK.b_2.WARN)) {
      delegate.warn(decorate(message));
    }
  }

  @Override public void debug(CharSequence message) {
    if (isLoggable(SDK.b_2.DEBUG)) {
      delegate.debug(decorate(message));
    }
  }

  @Override public void verboseWithThrowable(CharSequence message, Throwable throwable) {
    if (isLoggable(SDK.b_2.VERBOSE)) {
      delegate.verboseWithThrowable(decorate(message), throwable);
    }
  }

  /**
   * Passes only when this logger's own level is not OFF and the requested level's ordinal is at or
   * above the stored one. The outcome therefore follows the declaration order of the SDK.b_2
   * constants.
   */
  boolean isLoggable(SDK.b_2 level) {
    return this.level != SDK.b_2.OFF && level.ordinal() >= this.levelOrdinal;
  }

  @SuppressWarnings("WeakerAccess") public void logFinish(TimedSpan span) {
    info(span.finishMessage());
  }

  /**
   * The new span records its start time and its start message is logged before it is returned.
   * Pass the span to logFinish to log the elapsed time.
   */
  @SuppressWarnings("WeakerAccess") public TimedSpan startSpan(final CharSequence name) {
    final TimedSpan span = new TimedSpan(name);
    logStart(span);
    return span;
  }

  @SuppressWarnings("WeakerAccess") public void logStart(TimedSpan span) {
    info(span.startMessage());
  }
}
