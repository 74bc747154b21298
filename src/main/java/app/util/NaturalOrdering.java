/*
 * Static natural-order helpers: compareNatural compares two values, and naturalOrdering returns a
 * comparator. Both pass straight to OrderingHelper.
 */
package app.util;

import java.util.Comparator;

public final class NaturalOrdering extends AbstractOrdering {

  public static <T extends Comparable<?>> int compareNatural(T left, T right) {
    return OrderingHelper.compareNatural(left, right);
  }

  public static <T extends Comparable<? super T>> Comparator<T> naturalOrdering() {
    return OrderingHelper.naturalOrdering();
  }
  

}
