/*
 * Assembles the browser's main screen. It wires the activity's view models, chrome and launchers
 * into RemBrowseScreen as callbacks, and supplies composables that render tab pages and extension
 * popups inside panes. The page background color from the theme layer flows into both renderers.
 */
package com.evratra.rembrowse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import com.evratra.rembrowse.engine.GeckoExtensionManager
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.ui.RemBrowseScreen

/**
 * A new instance is built on each recomposition of the theme layer; it keeps no state beyond its
 * constructor arguments.
 */
internal class MainActivityScreenContent(
    private val activity: MainActivity,
    private val engine: GeckoBrowserEngine,
    private val settingsState: State<BrowserSettings>,
    private val pageBackground: Int,
    private val extensionManager: GeckoExtensionManager,
) {
    /**
     * If several pane views map to the same tab, only the first one in the map's iteration order
     * gets focus.
     */
    @Composable
    operator fun invoke() {
        // Focuses the pane view that currently shows the given tab, if any.
        val focusTab: (String) -> Unit = { tabId ->
            activity.paneViewTabs.entries
                .firstOrNull { it.value == tabId }
                ?.key
                ?.requestFocus()
        }
        // Built once per composition and captured by the paneViewport and extensionPopupContent
        // lambdas below.
        val bodyContent = PageTabContent(activity, engine, settingsState, pageBackground)
        // Popup panes receive the settings and background but not the activity or the engine.
        val overlayContent = PopupPaneContent(settingsState, pageBackground, extensionManager)
        // The references below call into the activity on each use, so they act on its current
        // state.
        RemBrowseScreen(
            browserViewModel = activity.holder.browser,
            extensionsViewModel = activity.holder.extensions,
            downloadsViewModel = activity.holder.downloads,
            chrome = activity.chrome,
            versionName = "0.14.0",
            onPickLocalXpi = { activity.pickLocalXpiLauncher.launch(arrayOf("*/*")) },
            onOpenDownload = OpenDownloadedFileReference(activity),
            onOpenDownloadsFolder = OpenDownloadsFolderReference(activity),
            onFocusWebContent = focusTab,
            onCopyImage = CopyImageReference(activity.holder.imageClipboard),
            onPickFiles = FilePickerReference(activity),
            updatesViewModel = activity.holder.updates,
            terminalViewModel = activity.holder.terminal,
            onCaptureScreen = { rect -> captureRegion(activity, rect) },
            paneViewport = { tab, modifier -> bodyContent(tab, modifier) },
            extensionPopupContent = { modifier -> overlayContent(modifier) },
        )
    }
}
