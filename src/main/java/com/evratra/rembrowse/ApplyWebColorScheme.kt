/*
 * Sets the Gecko runtime's preferred page color scheme to dark when darkTheme is true and to light
 * otherwise.
 */
package com.evratra.rembrowse

import com.evratra.rembrowse.engine.GeckoBrowserEngine
import org.mozilla.geckoview.GeckoRuntimeSettings

fun GeckoBrowserEngine.applyWebColorScheme(darkTheme: Boolean) {
    runtime.settings.setPreferredColorScheme(
        if (darkTheme) {
            GeckoRuntimeSettings.COLOR_SCHEME_DARK
        } else {
            GeckoRuntimeSettings.COLOR_SCHEME_LIGHT
        }
    )
}
