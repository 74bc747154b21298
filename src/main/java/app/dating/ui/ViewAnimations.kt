/*
 * Builds reusable view animations: an endless alpha pulse, an endless vertical shake, and fade-in
 * and fade-out helpers. It also configures a FirebaseUI sign-in builder and refreshes the counter
 * badges on three action views. updateBadges works out each view's count from the item's uses plus
 * one for an unseen guide, then sets visibility and text inside a runOnUiThread block.
 */
package app.dating.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import com.firebase.ui.auth.AuthUI

import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.BaseDatingApplication
import fi.jalriria.localdating.MainActivity

import resources.AnimIds
import resources.ColorIds
import resources.StringIds
import resources.ViewIds

import unnamed.runOnUiThread

fun getPulseAnimation(): Animation {
    return createPulseAnimation()
}

/**
 * Passing false lets each added animation keep its own interpolator instead of sharing the set's.
 */
fun combineAnimations(vararg animations: Animation) = AnimationSet(false).apply {
    for (animation in animations) addAnimation(animation)
}

private fun createPulseAnimation(): Animation {
    // Fades from full to 75% opacity over one second and back again, forever, so one pulse takes
    // two seconds.
    val fade = AlphaAnimation(1.0F, 0.75F)
    fade.duration = 1000
    fade.repeatMode = Animation.REVERSE
    fade.repeatCount = Animation.INFINITE
    return fade
}

/**
 * Both legal URLs are format strings that take the app name as their argument. The builder is
 * returned unbuilt, so callers can add options before calling build().
 */
fun buildAuthUi(context: Context): AuthUI.SignInIntentBuilder {
    return AuthUI.getInstance()
        .createSignInIntentBuilder()
        .setTheme(ColorIds.authTheme)
        .setTosAndPrivacyPolicyUrls(
            context.getString(StringIds.termsOfServiceUrl, context.getString(StringIds.appName)),
            context.getString(StringIds.privacyPolicyUrl, context.getString(StringIds.appName))
        )
        .setLogo(AnimIds.launcherForeground)
}

fun getShakeAnimation(): Animation {
    // Only the Y values differ: the view swings between 1.5% of the parent's height below and
    // above its place, 250 ms each way, without end.
    val shake = TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0F,
        Animation.RELATIVE_TO_PARENT, 0F,
        Animation.RELATIVE_TO_PARENT, 0.015F,
        Animation.RELATIVE_TO_PARENT, -0.015F
    )
    shake.duration = 250
    shake.repeatCount = Animation.INFINITE
    shake.repeatMode = Animation.REVERSE
    return shake
}

fun View.hideAnimation() {
    // Work is skipped only when the view is both fully transparent and GONE.
    val notAlreadyGone = alpha != 0.0F || visibility != View.GONE
    AppLog.logDebug("LocalDating", "visibilityAnimation hideAnimation notAlreadyGone: $notAlreadyGone alpha: $alpha visibility: $visibility")
    if (notAlreadyGone) {
        visibility = View.GONE
        animate().alpha(0.0F).setDuration(300).start()
    }
}

fun View.showAnimation() {
    val notAlreadyVisible = alpha != 1.0F || visibility != View.VISIBLE
    AppLog.logDebug("LocalDating", "visibilityAnimation showAnimation for notAlreadyVisible: $notAlreadyVisible alpha: $alpha visibility: $visibility")
    if (notAlreadyVisible) {
        visibility = View.VISIBLE
        // Alpha is reset to 0 so the fade always starts from transparent, runs after a 500 ms
        // delay and lasts one second.
        alpha = 0F
        animate()
            .setStartDelay(500)
            .alpha(1.0F)
            .setDuration(1000)
            .start()
    }
}

/**
 * Item ids 3, 1 and 2 feed the message, extra and boost views; only 3 and 1 have guides.
 */
fun updateBadges(rootView: ViewGroup?, items: List<Item>) {

    data class ViewInfo(val viewId: Int, val itemId: Int)

    val views = listOf(
        ViewInfo(ViewIds.messageActionView, 3),
        ViewInfo(ViewIds.extraActionView, 1),
        ViewInfo(ViewIds.boostActionView, 2)
    )

    val guideMap = mapOf(
        3 to MainActivity.Guide.MESSAGE_GUIDE,
        1 to MainActivity.Guide.EXTRA_GUIDE
    )

    views.forEach { entry ->
        val guide = guideMap[entry.itemId]
        // A guide not seen yet counts as one extra action
        val gotAGuidePromise =
            guide != null && (rootView?.context?.applicationContext as BaseDatingApplication?)
                ?.hasSeenGuide(guide) != true
        val guidePromise = if (gotAGuidePromise) 1 else 0
        /**
         * A missing item counts as zero uses.
         */
        val uses = items.firstOrNull { item -> item.id == entry.itemId }?.uses ?: 0
        val actionsLeft = uses + guidePromise
        AppLog.logDebug("LocalDating", "updating item ${entry.viewId} ${entry.itemId} $actionsLeft $guidePromise")
        runOnUiThread {
            rootView?.findViewById<ViewGroup>(entry.viewId)?.apply {
                findViewById<TextView?>(ViewIds.actionsLeft)?.apply {
                    AppLog.logDebug("LocalDating", "setting actions_left visibility")
                    visibility = if (actionsLeft > 0) View.VISIBLE else View.GONE
                    text = actionsLeft.toString()
                }
                findViewById<ImageView>(ViewIds.premiumActionIndicator)?.apply {
                    AppLog.logDebug("LocalDating", "setting premium_aciton_indicator visibility")
                    visibility = if (actionsLeft > 0) View.GONE else View.VISIBLE
                }
            }
        }
    }

}
