/*
 * Forms the middle composable layer. It reads the theme's lowest surface-container color as an
 * ARGB page background and provides the activity's chrome pointer icon claim to the screen beneath
 * it.
 */
package com.evratra.rembrowse

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.toArgb
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import com.evratra.rembrowse.engine.GeckoExtensionManager
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.ui.components.LocalChromePointerIconClaim

internal class MainActivityThemeContent(
    private val activity: MainActivity,
    private val engine: GeckoBrowserEngine,
    private val settingsState: State<BrowserSettings>,
    private val extensionManager: GeckoExtensionManager,
) {
    @Composable
    operator fun invoke() {
        // Read inside RemBrowseTheme, so it reflects the accent and dark mode chosen there; toArgb
        // packs it into an Int.
        val pageBackground = MaterialTheme.colorScheme.surfaceContainerLowest.toArgb()
        CompositionLocalProvider(
            LocalChromePointerIconClaim provides activity.chromePointerIcon,
        ) { MainActivityScreenContent(activity, engine, settingsState, pageBackground, extensionManager)() }
    }
}
