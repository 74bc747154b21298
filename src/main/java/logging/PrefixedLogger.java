/*
 * Prepends the bracketed prefix to each message, so with prefix net the message hello becomes
 * [net] hello.
 */
package logging;

public class PrefixedLogger extends LevelFilteredLogger {
  private final String prefix;

  /**
   * Relies on the superclass no-argument constructor, so it takes the current minimum level and
   * the default logger.
   */
  public PrefixedLogger(final String prefix) {
    this.prefix = "[" + prefix + "] ";
  }

  @Override
  protected CharSequence decorate(CharSequence message) {
    return prefix + message;
  }
}
