/*
 * Adds suppression that ignores self-suppression, and renders a stack trace to a string.
 */
package app.core

import app.platform.PlatformSupport
import java.io.PrintWriter
import java.io.StringWriter

internal fun Throwable.addSuppressed(exception: Throwable) {
  if (this !== exception) {
    PlatformSupport.implementation.addSuppressed(this, exception)
  }
}

internal fun Throwable.stackTraceToString(): String {
  val result = StringWriter()
  val printWriter = PrintWriter(result)
  printStackTrace(printWriter)
  // Flushing sends the buffered trace to the StringWriter before it is read.
  printWriter.flush()
  return result.toString()
}
