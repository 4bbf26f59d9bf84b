package com.evratra.rembrowse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import com.evratra.rembrowse.engine.GeckoExtensionManager
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.ui.RemBrowseScreen

/**
 * Compose content that hands the activity's holder state, chrome state and callbacks to
 * RemBrowseScreen. pageBackground is an ARGB int passed to both the body and the overlay content.
 */
internal class MainActivityScreenContent(
    private val activity: MainActivity,
    private val engine: GeckoBrowserEngine,
    private val settingsState: State<BrowserSettings>,
    private val pageBackground: Int,
    private val extensionManager: GeckoExtensionManager,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val browser = activity.holder.browser
        val extensions = activity.holder.extensions
        val state = activity.chrome
        val downloads = activity.holder.downloads
        val activityRef1 = activity::createActivityPiP
        val activityRef2 = activity::shareLink
        val imageClipboard = activity.holder.imageClipboard
        val clipboardRef = imageClipboard::copyImageToClipboard
        val activityRef3 = activity::saveImageToMedia
        val launchXpi = { activity.pickLocalXpiLauncher.launch(arrayOf("*/*")) }
        // Focuses the pane view that currently shows the given tab, if any.
        val focusTab: (String) -> Unit = { tabId ->
            activity.paneViewTabs.entries
                .firstOrNull { it.value == tabId }
                ?.key
                ?.requestFocus()
        }
        val updates = activity.holder.updates
        val terminal = activity.holder.terminal
        val tabAction = onTabAction(activity)
        // The bound references above call into the activity on each use, so they act on its
        // current state.
        RemBrowseScreen(
            browser = browser,
            extensions = extensions,
            downloads = downloads,
            state = state,
            appVersion = "0.14.0",
            onInstallPackagedExtension = launchXpi,
            onCreatePiP = activityRef1,
            onShare = activityRef2,
            onFocusTab = focusTab,
            onCopyImageToClipboard = clipboardRef,
            onSaveImageToGallery = activityRef3,
            updates = updates,
            terminal = terminal,
            onTabAction = tabAction,
            bodyContent = screenBodyContent(activity, engine, settingsState, pageBackground),
            overlayContent = screenOverlayContent(settingsState, pageBackground, extensionManager),
        )
    }
}
