package fi.jalriria.localdating

object ShouldRegisterCheck : (MainActivity) -> Boolean {
    fun shouldRegister(activity: MainActivity): Boolean {
        // Registration is needed only when no access token is stored and no work tagged register
        // is pending, so no second registration is queued.
        val hasToken = (activity.application as MainApplication).userDetails.hasKey("access_token")
        val result = !hasToken && !activity.hasWorkWithTag("register")
        // Logs the login state, not the computed result.
        AppLog.logDebug("LocalDating", "registering: ${activity.loginState}")
        return result
    }

    override fun invoke(activity: MainActivity): Boolean {
        return shouldRegister(activity)
    }
}
