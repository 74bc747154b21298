/*
 * Sends each message to logcat, keeps every non-empty one in an in-memory history and, while the
 * debug flag is on, forwards it and any throwable to LogRocket; recordCrash goes to Firebase
 * Crashlytics. logDebug and logError share one lastSeen map keyed only by message text, so a text
 * logged at either level within 5 seconds of its previous logging is not forwarded again. All
 * state lives in the companion object.
 */
package fi.jalriria.localdating

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.logrocket.core.Logger

class AppLog {
    companion object {
        /**
         * Holds the last call time per message text; it is updated on every call, even when
         * forwarding is skipped or debug is off, and entries are never removed.
         */
        val lastSeen = HashMap<String, Long>()
        val logHistory: MutableList<String> = ArrayList()
        private var debugEnabled = false

        fun logDebug(tag: String, message: String, throwable: Throwable? = null) {
            if (message.length > 0) {
                logHistory.add(message)
            }
            if (throwable != null) {
                Log.d(tag, message)
                if (isDebugEnabled()) {
                    Logger.exception(throwable)
                }

            } else {
                Log.d(tag, message)
            }
            if (isDebugEnabled()) {
                // Forward again only after a gap of over 5000 ms: calls at 0, 3 and 6 s forward
                // just the first, because each call resets the stored time.
                if (lastSeen.containsKey(message) && (System.currentTimeMillis() - (lastSeen.get(message) ?: 0L)) > 5000) {
                    Logger.debug(tag, message)
                } else if (!lastSeen.containsKey(message)) {
                    Logger.debug(tag, message)
                }
            }
            lastSeen.put(message, System.currentTimeMillis())
        }

        fun logError(tag: String, message: String, throwable: Throwable? = null) {
            if (message.length > 0) {
                logHistory.add("[error]: $message")
            }
            if (throwable != null) {
                Log.e(tag, message)
                if (isDebugEnabled()) {
                    Logger.exception(throwable)
                }
            } else {
                Log.e(tag, message)
            }
            if (isDebugEnabled()) {
                if (lastSeen.containsKey(message) && (System.currentTimeMillis() - (lastSeen.get(message) ?: 0L)) > 5000) {
                    Logger.error(tag, message)
                } else if (!lastSeen.containsKey(message)) {
                    Logger.error(tag, message)
                }
            }
            lastSeen.put(message, System.currentTimeMillis())
        }

        fun recordCrash(throwable: Throwable){
            FirebaseCrashlytics.getInstance().recordException(throwable)
            if (isDebugEnabled()) {
                Logger.exception(throwable)
            }
        }

        fun isDebugEnabled(): Boolean = debugEnabled

        fun setDebugEnabled(enabled: Boolean) {
            debugEnabled = enabled
        }
    }
}
