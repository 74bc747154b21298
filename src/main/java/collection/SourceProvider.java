/*
 * Declares a single accessor through which an implementer exposes its Source.
 */
package collection;

import streams.Source;

public interface SourceProvider<T> {
  Source<T> getSource();
}
