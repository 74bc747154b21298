// Stand-in for the LogRocket session recording SDK (com.logrocket.core): its server can't be had here, so every call is accepted and nothing is recorded.
package com.logrocket.core

import android.app.Application
import android.content.Context
import va.b_2

/** The SDK entry points the app calls. */
object SDK {
    /** Options handed to the configuration callback at init. */
    fun interface c_2 {
        fun a(options: l_2)
    }

    /** init: runs the app's configuration callback; starts no recording. */
    @JvmStatic
    fun d(application: Application, context: Context, configuration: c_2) {
        configuration.a(l_2())
    }

    /** Starts a network request log entry. */
    @JvmStatic
    fun e(): b_2.RequestBuilder = b_2.RequestBuilder()

    /** Tracks a custom event: dropped. */
    @JvmStatic
    fun f(event: p_2) {
    }
}

/** Init options: `q(appId)`. */
class l_2 {
    fun q(appId: String) {
    }
}

/** Custom event builder: `p_2(name).j(key, value)`. */
class p_2(val name: String) {
    fun j(key: String, value: String): p_2 = this
}

/** Log forwarding: f(throwable), g(tag, message) debug, h(tag, message) error; all dropped. */
object c0_2 {
    @JvmStatic
    fun f(throwable: Throwable) {
    }

    @JvmStatic
    fun g(tag: String, message: String) {
    }

    @JvmStatic
    fun h(tag: String, message: String) {
    }
}
