/*
 * Holds one match as a Person and can post a local notification for it. showNotification takes the
 * title and text from remote config strings when present, falls back to local resources otherwise,
 * and formats both with the match name. It then attaches a tap intent and a message action and
 * passes the result to notifyNonInstant.
 */
package app.dating.ui

import androidx.core.app.NotificationManagerCompat
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.OfferCause
import java.util.Date
import resources.StringIds

data class Match(
    val id: String,
    override val name: String,
    override val age: Int,
    override val photoUri: String,
    override val photoUris: List<String>?,
    override val description: String?,
    override val distance: Float,
    val matchCause: Int,
    val createdAt: Date,
    var matchState: Int,
    val matchFetchType: Int
) : Person {

    fun showNotification(mainApplication: MainApplication) {

        // Derived from the match id, so notifying the same match again reuses the same id and
        // replaces its earlier notification.
        val notificationId = id.hashCode()
        // matchCause is used as an OfferCause ordinal; a value outside the enum range throws here.
        val cause = OfferCause.values()[matchCause]

        // A remote template is formatted with the name, and so is the local fallback.
        val title =
            mainApplication.getRemoteConfigString("match_notification_title")?.let {
                String.format(it, name)
            } ?: String.format(mainApplication.resources.getString(StringIds.youMatchedWithS), name)

        val text =
            mainApplication.getRemoteConfigString("${cause.name}_MATCH_NOTIFICATION_MESSAGE_VALUE")
                ?.let {
                    String.format(it, name)
                } ?: mainApplication.resources.getString(cause.labelRes, name)  // set default Notification value here.

        val notificationBuilder = mainApplication.buildNotification(
            title = title,
            text = text,
            pendingIntent = mainApplication.createNotificationPendingIntent(id)
        )

        val notification =
            notificationBuilder.addMatchMessageAction(mainApplication, id, notificationId)
                .build()

        val notificationManager = NotificationManagerCompat.from(mainApplication)
        notificationManager.notifyNonInstant(mainApplication, notificationId, notification)
    }

    companion object
}
