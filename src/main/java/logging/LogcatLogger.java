/*
 * Forwards every Logger call to Android's Log class under one fixed tag, converting each
 * CharSequence with toString. The throwable variants pass the throwable along, so its stack trace
 * is logged too. No filtering happens here; level checks are made by wrappers such as
 * LevelFilteredLogger.
 */
package logging;

import android.util.Log;

public final class LogcatLogger implements Logger {

  private static final String TAG = "LogRocket";

  @Override
  public void verbose(CharSequence message) {
    // A null message throws a NullPointerException here, since toString is called on it.
    Log.v(TAG, message.toString());
  }

  @Override
  public void error(CharSequence message) {
    Log.e(TAG, message.toString());
  }

  @Override
  public void errorWithThrowable(CharSequence message, Throwable throwable) {
    Log.e(TAG, message.toString(), throwable);
  }

  @Override
  public void warnWithThrowable(CharSequence message, Throwable throwable) {
    Log.w(TAG, message.toString(), throwable);
  }

  @Override
  public void debugWithThrowable(CharSequence message, Throwable throwable) {
    Log.d(TAG, message.toString(), throwable);
  }

  @Override
  public void info(CharSequence message) {
    Log.i(TAG, message.toString());
  }

  @Override
  public void warn(CharSequence message) {
    Log.w(TAG, message.toString());
  }

  @Override
  public void debug(CharSequence message) {
    Log.d(TAG, message.toString());
  }

  @Override
  public void verboseWithThrowable(CharSequence message, Throwable throwable) {
    Log.v(TAG, message.toString(), throwable);
  }
}
