/*
 * Adds a reply action for a match to a notification builder and returns the same builder for
 * chaining. On Android N and later, the action carries an inline text field and starts
 * SendMessageIntentService for the match. On older versions, it uses the application's
 * notification pending intent for the match instead.
 */
package app.dating.ui

import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.SendMessageIntentService
import resources.DrawableRes
import resources.StringIds

fun NotificationCompat.Builder.addMatchMessageAction(
    mainApplication: MainApplication,
    matchId: String,
    requestCode: Int
): NotificationCompat.Builder {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // The request code keeps each notification's intent apart; FLAG_CANCEL_CURRENT replaces
        // only an earlier one under the same code, so the reply carries the current match.
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or
                // From Android S a PendingIntent must state its mutability; it is mutable so the
                // system can add the typed reply to the service intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE
                else
                    0

        val replyAction = NotificationCompat.Action.Builder(
            DrawableRes.replyIcon,
            mainApplication.getString(StringIds.replyActionTitle),
            PendingIntent.getService(
                mainApplication,
                requestCode,
                SendMessageIntentService.createIntent(
                    mainApplication,
                    matchId,
                    requestCode
                ), flags
            )
        )
            .addRemoteInput(
                RemoteInput.Builder("reply_text")
                    .setLabel(mainApplication.getString(StringIds.replyLabel))
                    .build()
            )
            .build()
        this.addAction(replyAction)
    } else {
        addAction(
            DrawableRes.replyIcon,
            mainApplication.resources.getString(StringIds.replyLabel),
            mainApplication.createNotificationPendingIntent(matchId)
        )
    }

    return this
}
