/*
 * Supplies the LogRocket app identifier when the SDK asks for configuration options.
 */
package fi.jalriria.localdating

import com.logrocket.core.SDK
import com.logrocket.core.Options

internal object LogRocketConfigurer : SDK.ConfigurationCallback {
    override fun configure(options: Options) {
        options.setAppId("YOUR_ORG/YOUR_APP")
    }
}
