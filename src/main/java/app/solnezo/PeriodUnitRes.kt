package app.solnezo

/**
 * Quantity strings of each PeriodUnit: the singular is the bare unit ("week"), other counts read
 * "%d weeks".
 */
object PluralRes {
    /**
     * Both objects list the same seven units, from years down to seconds, so a unit added to one
     * needs an entry in the other.
     */
    const val YEARS = R.plurals.period_years
    const val MONTHS = R.plurals.period_months
    const val WEEKS = R.plurals.period_weeks
    const val DAYS = R.plurals.period_days
    const val HOURS = R.plurals.period_hours
    const val MINUTES = R.plurals.period_minutes
    const val SECONDS = R.plurals.period_seconds
}

/**
 * The billing-period word of each PeriodUnit ("Weekly").
 */
object StringRes {
    const val YEARS = R.string.period_factor_years
    const val MONTHS = R.string.period_factor_months
    const val WEEKS = R.string.period_factor_weeks
    const val DAYS = R.string.period_factor_days
    const val HOURS = R.string.period_factor_hours
    const val MINUTES = R.string.period_factor_minutes
    const val SECONDS = R.string.period_factor_seconds
}
