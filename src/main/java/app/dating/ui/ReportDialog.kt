package app.dating.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import resources.StringIds

/**
 * The report dialog: [title], [content] and a field for the details; Send hands the typed text to
 * [onConfirmed]. [allowCancel] adds a Cancel button and lets back or a touch outside close the
 * dialog. [withEmail] adds a field for the user's email, which is appended to the text on a line
 * of its own when filled in.
 */
fun askConfirmation(
    context: Context,
    allowCancel: Boolean,
    withEmail: Boolean,
    title: Int,
    content: Int,
    onConfirmed: (String) -> Unit
) {
    // 20 dp in pixels, e.g. 40 px at density 2.0.
    val padding = (context.resources.displayMetrics.density * 20).toInt()
    val details = EditText(context).apply {
        setHint(StringIds.reportDetailsHint)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        gravity = Gravity.TOP
        minLines = 3
    }
    // Always created, but added to the layout only with withEmail; otherwise its text stays empty.
    val email = EditText(context).apply {
        setHint(StringIds.reportEmailHint)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }
    val fields = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, 0, padding, 0)
        addView(details)
        if (withEmail) addView(email)
    }
    // With allowCancel false, back and outside touches do nothing and only Send closes the dialog.
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(content)
        .setView(fields)
        .setCancelable(allowCancel)
        .setPositiveButton(StringIds.reportSubmit) { _, _ ->
            val address = email.text.toString().trim()
            // Details are passed untrimmed and may be empty. Only the email is trimmed, and a
            // blank email adds no line.
            onConfirmed(
                if (withEmail && address.isNotEmpty()) "${details.text}\n$address"
                else details.text.toString()
            )
        }
        .apply {
            // A null listener means Cancel only closes the dialog.
            if (allowCancel) setNegativeButton(StringIds.reportCancel, null)
        }
        .show()
}
