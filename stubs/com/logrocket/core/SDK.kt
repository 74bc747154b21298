// Stand-in for the LogRocket session recording SDK (com.logrocket.core): its server can't be had here, so every call is accepted and nothing is recorded.
package com.logrocket.core

import android.app.Application
import android.content.Context

/** The SDK entry points the app calls. */
object SDK {
    /** Options handed to the configuration callback at init. */
    fun interface ConfigurationCallback {
        fun configure(options: Options)
    }

    /** init: runs the app's configuration callback; starts no recording. */
    @JvmStatic
    fun init(application: Application, context: Context, configuration: ConfigurationCallback) {
        configuration.configure(Options())
    }

    /** Starts a network request log entry. */
    @JvmStatic
    fun newRequest(): NetworkRequest.RequestBuilder = NetworkRequest.RequestBuilder()

    /** Tracks a custom event: dropped. */
    @JvmStatic
    fun track(event: CustomEvent) {
    }
}

/** Init options: `setAppId(appId)`. */
class Options {
    fun setAppId(appId: String) {
    }
}

/** Custom event builder: `CustomEvent(name).put(key, value)`. */
class CustomEvent(val name: String) {
    fun put(key: String, value: String): CustomEvent = this
}

/** Log forwarding: exception(throwable), debug(tag, message), error(tag, message); all dropped. */
object Logger {
    @JvmStatic
    fun exception(throwable: Throwable) {
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
    }

    @JvmStatic
    fun error(tag: String, message: String) {
    }
}
