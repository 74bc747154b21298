/*
 * Holds a single top-level debug switch, which is set to false.
 */
package app.dating.ui

val isDebug = false
