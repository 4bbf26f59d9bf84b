package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.DropZone

/**
 * One tab row of the tab rail's list: binds the rail's handlers to the tab at [index] and draws it
 * as a [RailTabItem].
 */
class ItemContent(
    private val items: List<BrowserTab>,
    private val uiState: BrowserUiState,
    private val onSelectTab: (BrowserTab) -> Unit,
    private val onCloseTab: (BrowserTab) -> Unit,
    private val onCloseOtherTabs: (BrowserTab) -> Unit,
    private val onAssignTabToPane: (BrowserTab, Int) -> Unit,
    private val onClosePane: (Int) -> Unit,
    private val dragState: TabDragState,
    private val onDropTab: (String, Int, DropZone) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must lie within items.
        val tab = items[index]
        // A negative result means the tab is in no pane. See inPane.
        val paneIndex = uiState.paneIndexOf(tab.id)
        val active = tab.id == uiState.activeTabId
        val inPane = paneIndex >= 0
        val currentPaneCount = uiState.paneCount

        // A new callback is built only when the handler or the tab changed, so RailTabItem gets
        // the same instance across recompositions.
        val onSelect = remember(onSelectTab, tab) { SelectTabCallback(onSelectTab, tab) }
        val onClose = remember(onCloseTab, tab) { CloseTabCallback(onCloseTab, tab) }
        val onCloseOthers = remember(onCloseOtherTabs, tab) { CloseOtherTabsCallback(onCloseOtherTabs, tab) }
        val onOpenInPane = remember(onAssignTabToPane, tab) { AssignTabToPaneCallback(onAssignTabToPane, tab) }
        // Depends on paneIndex rather than tab, because the callback captures only the index.
        val closePaneAction = remember(onClosePane, paneIndex) { ClosePaneCallback(onClosePane, paneIndex) }
        val onDrop = remember(onDropTab, tab) { TabDropCallback(onDropTab, tab) }

        RailTabItem(
            tab = tab,
            active = active,
            inPane = inPane,
            currentPaneCount = currentPaneCount,
            onSelect = onSelect,
            onClose = onClose,
            onCloseOthers = onCloseOthers,
            onOpenInPane = onOpenInPane,
            onClosePane = closePaneAction,
            dragState = dragState,
            onDrop = onDrop,
        )
    }
}
