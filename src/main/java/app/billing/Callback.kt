/*
 * Single-method interface that takes one value of type T and can be written as a lambda.
 */
package app.billing

fun interface Callback<T> {
    fun accept(value: T)
}
