package fi.jalriria.localdating

import com.logrocket.core.SDK
import com.logrocket.core.l_2

/**
 * Supplies configuration when the session recording SDK starts.
 */
internal object LogRocketConfigurer : SDK.c_2 {
    override fun a(options: l_2) {
        options.q("YOUR_ORG/YOUR_APP")
    }
}
