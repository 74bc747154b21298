package fi.jalriria.localdating

import android.view.View
import resources.ViewIds

/**
 * Gives null when no view with the chat edit text id is found.
 */
object ChatEditTextFinder : (View) -> View? {
    override fun invoke(it: View): View? {
        // The result is returned as a plain View; its EditText type is not checked here.
        return it.findViewById<View>(ViewIds.chatEditText)
    }
}
