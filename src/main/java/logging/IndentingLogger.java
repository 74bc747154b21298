/*
 * Wraps a level-filtered logger and prefixes each message with two spaces per indent level, so
 * nested timed spans print as a tree. logStart indents after writing its own line and logFinish
 * outdents before writing its own, so a span's start and finish lines sit at the same depth.
 */
package logging;

public class IndentingLogger extends LevelFilteredLogger {
  private int indentLevel = 0;

  /**
   * Indentation is applied before the prefix, so at level one the message msg prints as [p]   msg.
   */
  public IndentingLogger(final String prefix) {
    this(new PrefixedLogger(prefix));
  }

  public IndentingLogger(final LevelFilteredLogger delegate) {
    super(delegate);
  }

  @Override
  protected CharSequence decorate(CharSequence message) {
    // Level zero returns the message as is and skips the copy.
    if (indentLevel == 0) {
      return message;
    }
    // Capacity covers two spaces per level plus the message; level 3 with a 10-character message
    // reserves 16.
    final StringBuilder stringBuilder = new StringBuilder(2 * indentLevel + message.length());
    for (int i = 0; i < indentLevel; i++) {
      stringBuilder.append("  ");
    }
    return stringBuilder.append(message);
  }

  @Override
  public void logFinish(TimedSpan span) {
    outdent();
    super.logFinish(span);
  }

  @Override
  public void logStart(TimedSpan span) {
    super.logStart(span);
    indent();
  }

  public IndentingLogger outdent() {
    indentLevel--;
    return this;
  }

  public IndentingLogger indent() {
    indentLevel++;
    return this;
  }
}
