package app.dating.ui

import android.app.PendingIntent
import android.os.Build
import androidx.core.app.k
import androidx.core.app.p
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.SendMessageIntentService
import resources.DrawableRes
import resources.StringIds

fun k.e.addMatchMessageAction(
    mainApplication: MainApplication,
    matchId: String,
    requestCode: Int
): k.e {
    // From Android N the notification gets an inline-reply action; older versions get an action
    // that opens a plain pending intent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // FLAG_CANCEL_CURRENT replaces any earlier intent, so the reply carries the current match
        // and request code.
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or
                // From Android S a pending intent must declare its mutability, and it has to be
                // mutable so the system can add the typed reply.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE
                else
                    0

        val replyAction = k.a.a(
            DrawableRes.replyIcon,
            mainApplication.getString(StringIds.replyActionTitle),
            PendingIntent.getService(
                mainApplication,
                0,
                SendMessageIntentService.intentFactory.newInstance(
                    mainApplication,
                    matchId,
                    requestCode
                ), flags
            )
        )
            .a(
                p.a("reply_text")
                    .b(mainApplication.getString(StringIds.replyLabel))
                    .a()
            )
            .b()
        this.b(replyAction)
    } else {
        a(
            DrawableRes.replyIcon,
            mainApplication.resources.getString(StringIds.replyLabel),
            mainApplication.createNotificationPendingIntent(matchId)
        )
    }

    return this
}
