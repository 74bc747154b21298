/*
 * Sentinel marking a lazy value that has not been computed yet.
 */
package app.core

internal object UninitializedValue {

}
