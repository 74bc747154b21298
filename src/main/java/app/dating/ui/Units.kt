/*
 * Converts distances between an internal unit and the kilometres or miles the locale uses, and
 * formats them for display. Also maps card swipe directions to swipe choices and builds and shows
 * the rating dialog.
 */
package app.dating.ui

import android.content.Context
import com.yuyakaido.android.cardstackview.Direction
import fi.jalriria.localdating.SwipeChoice
import java.util.Locale
import resources.AnimIds
import resources.ColorIds
import resources.StringIds
import ratingdialog.RatingDialog

/**
 * In a kilometre locale 5 km becomes 0.05 units; otherwise 5 miles becomes about 0.083 units.
 */
fun Locale.localeToUnits(value: Float) =
    if (usesKilometers()) value.kilometersToUnits
    else value.milesToUnits

fun Locale.unitsToLocale(value: Float) =
    if (usesKilometers()) value.unitsToKilometers
    else value.unitsToMiles

/**
 * One unit equals 100 kilometres; kilometersToUnits divides by the same factor.
 */
val Float.unitsToKilometers: Float get() {
    return this * 100
}

val Float.milesToUnits: Float get() {
    return this / 60f
}

/**
 * One unit equals 60 miles, the inverse of milesToUnits.
 */
val Float.unitsToMiles: Float get() {
    return this * 60f
}

/**
 * The converted value is truncated by toInt, so 0.057 units in a kilometre locale is 5.7 km and
 * shows as 5.
 */
fun Locale.formatUnits(context: Context, value: Float): String {
    return context.getString(
        if (usesKilometers()) StringIds.unitsFormatKilometers
        else StringIds.unitsFormatNonKilometers,
        unitsToLocale(value).toInt()
    )
}

val Float.kilometersToUnits: Float get() {
    return this / 100
}

/**
 * Bottom, any other direction and null all map to null.
 */
val Direction?.toSwipeChoice: SwipeChoice?
    get() = when (this) {
        Direction.Right -> SwipeChoice.LIKE
        Direction.Left -> SwipeChoice.NOPE
        Direction.Top -> SwipeChoice.SUPER_LIKE
        else -> null
    }

fun showRatingDialog(
    context: Context,
    halfStars: Boolean,
    presetRating: Boolean,
    titleRes: Int,
    messageRes: Int,
    completion: (String) -> Unit
) {

    // This is a color resource id that is passed on as is, not a resolved color value.
    val primaryColor = ColorIds.colorPrimary

    val builder =
        RatingDialog.Builder(context)
            .icon(context.resources.getDrawable(AnimIds.ratingDialogIcon))
            .session(
                if(halfStars) {
                    1
                }else{
                    4
                }
            )
            .threshold(3.0f)
            .title(context.getString(StringIds.ratingTitle))
            .titleColor(primaryColor)
            .positiveText(context.getString(StringIds.ratingPositiveButton))
            .negativeText(context.getString(StringIds.ratingNegativeButton))
            .positiveColor(primaryColor)
            .negativeColor(ColorIds.colorAccent)
            .formTitle(context.getString(titleRes))
            .formHint(context.getString(messageRes))
            .formSubmitText(context.getString(StringIds.ratingFormSubmit))
            .formCancelText(context.getString(StringIds.ratingFormCancel))
            .formTextColor(ColorIds.colorText)
            .ratingColor(ColorIds.colorStar)

    val playStoreUrlRes =
        if ("play" == "huawei") {
            "https://appgallery.cloud.huawei.com/marketshare/app/APP_ID"
        } else {
            // The store URL is formatted from a string resource with this app's package name.
            context.getString(StringIds.playStoreUrl, context.applicationContext.packageName)
        }
    builder.storeUrl(playStoreUrlRes)
        .feedbackListener { completion(it) }
        .build().apply {
            show()
            // The preset one-star rating is applied to the bar only after show().
            if (presetRating) {
                ratingBar.rating = 1f
            }
        }
}
