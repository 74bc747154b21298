package fi.jalriria.localdating

/**
 * True whenever work tagged register is known to the activity, whatever its outcome.
 */
object IsRegisterRequestedCheck : (MainActivity) -> Boolean {
    fun isRegisterRequested(activity: MainActivity): Boolean {
        return activity.hasWorkWithTag("register")
    }

    override fun invoke(activity: MainActivity): Boolean {
        return activity.hasWorkWithTag("register")
    }
}
