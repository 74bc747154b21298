package fi.jalriria.localdating

/**
 * True until the application reports the server location as ready.
 */
object IsNotReadyCheck : (MainActivity) -> Boolean {
    fun isNotReady(activity: MainActivity): Boolean {
        return !(activity.application as MainApplication).hasServerLocation
    }

    override fun invoke(activity: MainActivity): Boolean {
        return !(activity.application as MainApplication).hasServerLocation
    }
}
