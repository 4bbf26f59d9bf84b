package com.evratra.rembrowse.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.FindInPageState
import com.evratra.rembrowse.model.PageContextMenu
import com.evratra.rembrowse.model.PageMenuAction
import com.evratra.rembrowse.model.PaneGeometry
import com.evratra.rembrowse.model.PermissionRequest
import com.evratra.rembrowse.model.pageMenuCopyText
import com.evratra.rembrowse.ui.components.CaptureRegionMarker
import com.evratra.rembrowse.ui.components.CaptureRegions
import com.evratra.rembrowse.ui.components.FindInPageActions
import com.evratra.rembrowse.ui.components.FindInPageOverlay
import com.evratra.rembrowse.ui.components.PageContextMenuOverlay
import com.evratra.rembrowse.ui.components.PermissionPromptOverlay
import com.evratra.rembrowse.viewmodel.BrowserViewModel

/**
 * The transient overlays drawn over one browser tile: the capture region marker, the
 * permission prompt, the find-in-page bar and the page context menu.
 */
internal class TiledBrowserGridOverlays(
    private val chrome: BrowserChromeState,
    private val browserViewModel: BrowserViewModel,
    private val findActions: FindInPageActions,
    private val latestPageMenu: State<PageContextMenu?>,
    private val clipboard: ClipboardManager,
    private val onCopyImage: (String, String) -> Unit,
    private val takeScreenshot: () -> Unit,
    private val latestPermissionRequests: State<List<PermissionRequest>>,
    private val latestFindInPage: State<FindInPageState?>,
    private val latestBrowserState: State<BrowserUiState>,
) {
    /**
     * Draws this tile's overlays in the order shown. Reading each State's value here means a
     * change to any of them recomposes the tile.
     */
    @Composable
    operator fun invoke(scope: BoxScope, tab: BrowserTab) {
        scope.CaptureRegionMarker(
            chrome.screenCapture,
            CaptureRegions.pane(tab.id),
        )

        // Only the first request for this tile is prompted.
        val permissionRequest =
            latestPermissionRequests.value.firstOrNull { it.tabId == tab.id }
        // Whether find-in-page is open on this tile.
        val findInPage = latestFindInPage.value
        // This is false when find-in-page is closed (null state) or is open on a different tile.
        val tileViewsFind = findInPage?.tabId == tab.id
        scope.PermissionPromptOverlay(
            permissionRequest,
            tileViewsFind,
            remember(browserViewModel) { AnswerPermissionReference(browserViewModel) },
            remember(chrome) { FocusContentReference(chrome) },
        )
        scope.FindInPageOverlay(
            tab.id,
            latestFindInPage.value,
            findActions,
        )

        val menu = latestPageMenu.value
        // Caps the grid at four panes: the option is offered with 3 open and withheld at 4.
        val canOpenInNewPane = latestBrowserState.value.paneCount < PaneGeometry.MAX_PANES
        // Bookmark status comes from this tile's URL.
        val isBookmarked = latestBrowserState.value.isBookmarked(tab.url)
        // Copies text or the image, or takes a screenshot, for this tile's open menu,
        // then passes the action on to the view model.
        val onAction =
            remember(latestPageMenu, tab, clipboard, onCopyImage, takeScreenshot, browserViewModel) {
                { action: PageMenuAction ->
                    latestPageMenu.value?.let { captured ->
                        pageMenuCopyText(captured, action, tab.url)?.let { clipboard.setText(AnnotatedString(it)) }
                        // These local steps run only if a menu is open when the action fires.
                        // COPY_IMAGE does nothing locally without a copyable image URL.
                        if (action == PageMenuAction.COPY_IMAGE) {
                            captured.copyableImageUrl?.let { onCopyImage(it, tab.url) }
                        }
                        if (action == PageMenuAction.SCREENSHOT) takeScreenshot()
                    }
                    // The action is forwarded even when no menu is open, after the clipboard,
                    // image and screenshot steps.
                    browserViewModel.onPageMenuAction(action)
                }
            }
        // Keyed on the view model, so the same method reference is reused across recompositions
        // until the view model changes. The menu's Bookmark entry goes through onAction, which
        // focuses this tile's pane before toggling its bookmark.
        scope.PageContextMenuOverlay(
            menu,
            tab,
            canOpenInNewPane,
            isBookmarked,
            onAction,
            remember(browserViewModel) { DismissPageMenuReference(browserViewModel) },
        )
    }
}
