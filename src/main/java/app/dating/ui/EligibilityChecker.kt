/*
 * A single-method contract that reports eligibility as a Boolean.
 */
package app.dating.ui

interface EligibilityChecker {
    fun isEligible() : Boolean
}
