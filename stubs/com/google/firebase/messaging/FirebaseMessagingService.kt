// Stand-in for Firebase Cloud Messaging's service base: hands the intents it is started with to onMessageReceived / onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class FirebaseMessagingService : Service() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * As in Firebase, messages are handled off the main thread: a NEW_TOKEN intent carries the token
     * in its "token" extra, any other intent is a message whose string extras are its data.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        executor.execute {
            if (intent?.action == ACTION_NEW_TOKEN) {
                intent.getStringExtra(EXTRA_TOKEN)?.let { onNewToken(it) }
            } else {
                val extras = intent?.extras
                val data = extras?.keySet()
                    ?.mapNotNull { key -> extras.getString(key)?.let { key to it } }
                    ?.toMap()
                onMessageReceived(RemoteMessage(data ?: emptyMap()))
            }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}
