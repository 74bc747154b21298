package app.dating.ui

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import fi.jalriria.localdating.AppRequestManager

/**
 * Glide's entry point with the app's request types (GlideApp): the request managers Glide hands
 * out are AppRequestManagers, built by the factory of com.bumptech.glide.GeneratedAppGlideModuleImpl.
 */
object ImageLoader {
    /**
     * If Glide hands out any other request manager type, the cast throws ClassCastException.
     */
    fun with(context: Context): AppRequestManager = Glide.with(context) as AppRequestManager

    fun with(view: View): AppRequestManager = Glide.with(view) as AppRequestManager

    fun with(fragment: Fragment): AppRequestManager = Glide.with(fragment) as AppRequestManager
}
