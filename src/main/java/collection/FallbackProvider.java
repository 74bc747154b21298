/*
 * Declares a single accessor through which an implementer exposes its FallbackSource.
 */
package collection;

import streams.FallbackSource;

public interface FallbackProvider<T> {
  FallbackSource<T> getFallbackSource();
}
