package fi.jalriria.localdating

/**
 * True once loginState has reached LOGGING_IN, not only while it equals it.
 */
object IsLoggingInCheck : (MainActivity) -> Boolean {
    fun isLoggingIn(activity: MainActivity): Boolean {
        return activity.loginState.hasReached(MainActivity.LoginState.LOGGING_IN)
    }

    override fun invoke(activity: MainActivity): Boolean {
        return activity.loginState.hasReached(MainActivity.LoginState.LOGGING_IN)
    }
}
