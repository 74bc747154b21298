/*
 * Attaches arguments to a fragment and adds it to a fragment manager under the tag
 * dialog-fragment.
 */
package app.dating.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

fun Fragment.addArguments(arguments: Bundle): Fragment {
    // Merges into the existing arguments when there are any
    val existingArguments = this.arguments
    // Keys already present are overwritten by those in the new bundle.
    existingArguments?.putAll(arguments)
    this.arguments = existingArguments ?: arguments
    return this
}

fun Fragment.showWithTarget(targetFragment: Fragment, requestCode: Int = -1) {
    setTargetFragment(targetFragment, requestCode)
    // Throws when the target fragment has no fragment manager.
    targetFragment.fragmentManager!!.beginTransaction().add(this, "dialog-fragment").commit()
}

fun Fragment.show(activity: FragmentActivity) {
    activity.supportFragmentManager.beginTransaction().add(this, "dialog-fragment").commit()
}
