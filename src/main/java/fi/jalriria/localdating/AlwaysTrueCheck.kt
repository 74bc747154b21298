package fi.jalriria.localdating

/**
 * Catch-all condition; returns true for any activity.
 */
object AlwaysTrueCheck : (MainActivity) -> Boolean {
    fun isAlwaysTrue(activity: MainActivity): Boolean {
        return true
    }

    override fun invoke(activity: MainActivity): Boolean {
        return true
    }
}
