/*
 * Builds the activity's top-level composable. It collects the browser settings and a fullscreen
 * flag, keeps the system bar style, the window's fullscreen state and the engine's web color
 * scheme in step with them, and then hands rendering to the themed content. The dark-theme flag
 * drives three of these steps.
 */
package com.evratra.rembrowse

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import com.evratra.rembrowse.engine.GeckoExtensionManager
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.ui.FullscreenWindowEffect
import com.evratra.rembrowse.ui.theme.RemBrowseTheme
import kotlinx.coroutines.flow.Flow

internal class MainActivityRootContent(
    private val settingsFlow: Flow<BrowserSettings>,
    private val initialSettings: BrowserSettings,
    private val activity: MainActivity,
    private val fullscreenFlow: Flow<Boolean>,
    private val engine: GeckoBrowserEngine,
    private val extensionManager: GeckoExtensionManager,
) {
    @Composable
    operator fun invoke() {
        // The first frame uses initialSettings, before the flow emits; collection pauses while the
        // lifecycle is below STARTED.
        val state = settingsFlow.collectAsStateWithLifecycle(initialSettings)
        val useDarkTheme = state.value.useDarkTheme
        // Keyed on useDarkTheme, so the bars are restyled only when the theme flips, not on other
        // settings changes.
        DisposableEffect(useDarkTheme) {
            val style = if (useDarkTheme) {
                SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
            } else {
                SystemBarStyle.light(
                    android.graphics.Color.TRANSPARENT,
                    android.graphics.Color.TRANSPARENT,
                )
            }
            // The status bar and the navigation bar share one style, with transparent scrims.
            activity.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            // There is nothing to undo; the next key change simply applies a new style.
            onDispose {}
        }
        // Treated as not fullscreen until the flow first emits.
        val fullscreen = fullscreenFlow.collectAsStateWithLifecycle(initialValue = false).value
        // Entering hides the system bars, which a swipe can show again for a moment; exiting shows
        // them. Both report the new state through requestDesktopFullscreen.
        FullscreenWindowEffect(
            entered = fullscreen,
            onEnter = {
                val insetsController = WindowCompat.getInsetsController(
                    activity.window,
                    activity.window.decorView,
                )
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
                activity.requestDesktopFullscreen(true)
            },
            onExit = {
                WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
                activity.requestDesktopFullscreen(false)
            },
        )
        // Runs again whenever the theme flips, so web pages follow the app's dark or light mode.
        LaunchedEffect(useDarkTheme) {
            engine.applyWebColorScheme(useDarkTheme)
        }
        // The settings State object is passed down, not a snapshot of its value, so lower layers
        // read the current settings themselves.
        RemBrowseTheme(
            dark = useDarkTheme,
            accent = state.value.accent,
        ) { MainActivityThemeContent(activity, engine, state, extensionManager)() }
    }
}
