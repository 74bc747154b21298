/*
 * Pairs a label computed from a Context with an action run on MainActivity.
 */
package app.dating.ui

import android.content.Context
import fi.jalriria.localdating.MainActivity

data class PromptAction(val actionLabel: Context.() -> String, val action: MainActivity.() -> Unit)
