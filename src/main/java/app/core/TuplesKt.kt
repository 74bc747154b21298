/*
 * Infix builder for this package's Pair, as in a to b.
 */
package app.core

internal infix fun <A, B> A.to(that: B): Pair<A, B> = Pair(this, that)
