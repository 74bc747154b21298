// Stand-in for the rating dialog library's dialog and its builder: a plain AlertDialog with a RatingBar; a high rating opens the store page, a low one asks for feedback.
package ratingdialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RatingBar

class RatingDialog private constructor(context: Context, private val settings: Builder) : AlertDialog(context) {

    /** The dialog's rating bar. */
    val ratingBar = RatingBar(context).apply {
        numStars = 5
        stepSize = 1f
        settings.ratingColor?.let { progressTintList = ColorStateList.valueOf(context.getColor(it)) }
    }

    init {
        settings.icon?.let { setIcon(it) }
        setTitle(colored(settings.title, settings.titleColor))
        setView(FrameLayout(context).apply {
            addView(ratingBar, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER
            ))
        })
        setButton(DialogInterface.BUTTON_POSITIVE, settings.positiveText) { _, _ -> onRated(ratingBar.rating) }
        setButton(DialogInterface.BUTTON_NEGATIVE, settings.negativeText) { _, _ -> }
    }

    override fun show() {
        super.show()
        settings.positiveColor?.let { getButton(BUTTON_POSITIVE)?.setTextColor(context.getColor(it)) }
        settings.negativeColor?.let { getButton(BUTTON_NEGATIVE)?.setTextColor(context.getColor(it)) }
    }

    /** At or above the threshold the store page opens; below it the feedback form shows. */
    private fun onRated(rating: Float) {
        if (rating >= settings.threshold) {
            // Without storeUrl a rating at or above the threshold only closes the dialog in this
            // stub, while the library falls back to the app's own store page.
            val url = settings.storeUrl ?: return
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            showFeedbackForm()
        }
    }

    private fun showFeedbackForm() {
        val input = EditText(context).apply {
            hint = settings.formHint
            settings.formTextColor?.let { setTextColor(context.getColor(it)) }
        }
        AlertDialog.Builder(context)
            .setTitle(settings.formTitle)
            .setView(input)
            .setPositiveButton(settings.formSubmitText) { _, _ -> settings.feedbackListener?.invoke(input.text.toString()) }
            .setNegativeButton(settings.formCancelText, null)
            .show()
    }

    private fun colored(text: CharSequence?, colorRes: Int?): CharSequence? {
        if (text == null || colorRes == null) return text
        return SpannableString(text).apply {
            setSpan(ForegroundColorSpan(context.getColor(colorRes)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** Builder: each call sets one part of the dialog; build() builds it. Colours are colour resource ids. */
    class Builder(private val context: Context) {
        internal var icon: Drawable? = null
        internal var session = 1
        internal var threshold = 3f
        internal var title: String? = null
        internal var titleColor: Int? = null
        internal var positiveText: String? = null
        internal var negativeText: String? = null
        internal var positiveColor: Int? = null
        internal var negativeColor: Int? = null
        internal var formTitle: String? = null
        internal var formHint: String? = null
        internal var formSubmitText: String? = null
        internal var formCancelText: String? = null
        internal var formTextColor: Int? = null
        internal var ratingColor: Int? = null
        internal var storeUrl: String? = null
        internal var feedbackListener: ((String) -> Unit)? = null

        /** Icon. */
        fun icon(icon: Drawable?) = apply { this.icon = icon }
        /** Session count (kept; this dialog shows on every show()). */
        fun session(session: Int) = apply { this.session = session }
        /** Ratings at or above this open the store page. */
        fun threshold(threshold: Float) = apply { this.threshold = threshold }
        /** Title. */
        fun title(title: String) = apply { this.title = title }
        /** Title colour. */
        fun titleColor(color: Int) = apply { titleColor = color }
        /** Positive button text. */
        fun positiveText(text: String) = apply { positiveText = text }
        /** Negative button text. */
        fun negativeText(text: String) = apply { negativeText = text }
        /** Positive button colour. */
        fun positiveColor(color: Int) = apply { positiveColor = color }
        /** Negative button colour. */
        fun negativeColor(color: Int) = apply { negativeColor = color }
        /** Feedback form title. */
        fun formTitle(text: String) = apply { formTitle = text }
        /** Feedback form hint. */
        fun formHint(text: String) = apply { formHint = text }
        /** Feedback form submit text. */
        fun formSubmitText(text: String) = apply { formSubmitText = text }
        /** Feedback form cancel text. */
        fun formCancelText(text: String) = apply { formCancelText = text }
        /** Feedback text colour. */
        fun formTextColor(color: Int) = apply { formTextColor = color }
        /** Rating bar colour. */
        fun ratingColor(color: Int) = apply { ratingColor = color }
        /** Store page opened for a high rating. */
        fun storeUrl(url: String) = apply { storeUrl = url }
        /** Called with the feedback text when the form is submitted. */
        fun feedbackListener(listener: (String) -> Unit) = apply { feedbackListener = listener }
        /** Builds the dialog. */
        fun build() = RatingDialog(context, this)
    }
}
