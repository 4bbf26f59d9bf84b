package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState

class ItemContent(
    private val items: List<BrowserTab>,
    private val uiState: BrowserUiState,
    private val onSelectTab: (BrowserTab) -> Unit,
    private val onCloseTab: (BrowserTab) -> Unit,
    private val onCloseOtherTabs: (BrowserTab) -> Unit,
    private val onAssignTabToPane: (BrowserTab, Int) -> Unit,
    private val onClosePane: (Int) -> Unit,
    private val dragState: TabDragState,
    private val onDropTab: (String, Int, PaneDropZone) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // Zero in these bits means the caller gave no change information for scope. The composer
        // is asked, and dirty records changed or unchanged. The same is done for index below.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip when neither the scope nor the index changed since the last composition.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // index comes from the lazy list and must lie within items.
            val tab = items[index]
            composer.startReplaceGroup(1701631276)
            // A negative result means the tab is in no pane. See inPane.
            val paneIndex = uiState.paneIndexOf(tab.id)
            val active = tab.id == uiState.activeTabId
            val inPane = paneIndex >= 0
            val currentPaneCount = uiState.paneCount

            // Each remembered callback has its own group, and slots are read back in this order.
            // Reordering or removing a block would hand one block's cached value to another's
            // cast, which may fail.
            composer.startReplaceGroup(-1633490746)
            val selectChanged = composer.changed(onSelectTab) or composer.changed(tab)
            var selectValue = composer.rememberedValue()
            // A new callback is built only when the handler or the tab changed, or nothing is
            // stored yet. RailTabItem therefore gets the same instance across recompositions.
            if (selectChanged || selectValue == Composer.Empty) {
                selectValue = SelectTabCallback(onSelectTab, tab)
                composer.updateRememberedValue(selectValue)
            }
            val onSelect = selectValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1633490746)
            val closeChanged = composer.changed(onCloseTab) or composer.changed(tab)
            var closeValue = composer.rememberedValue()
            if (closeChanged || closeValue == Composer.Empty) {
                closeValue = CloseTabCallback(onCloseTab, tab)
                composer.updateRememberedValue(closeValue)
            }
            val onClose = closeValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1633490746)
            val closeOthersChanged = composer.changed(onCloseOtherTabs) or composer.changed(tab)
            var closeOthersValue = composer.rememberedValue()
            if (closeOthersChanged || closeOthersValue == Composer.Empty) {
                closeOthersValue = CloseOtherTabsCallback(onCloseOtherTabs, tab)
                composer.updateRememberedValue(closeOthersValue)
            }
            val onCloseOthers = closeOthersValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1633490746)
            val openInPaneChanged = composer.changed(onAssignTabToPane) or composer.changed(tab)
            var openInPaneValue = composer.rememberedValue()
            if (openInPaneChanged || openInPaneValue == Composer.Empty) {
                openInPaneValue = AssignTabToPaneCallback(onAssignTabToPane, tab)
                composer.updateRememberedValue(openInPaneValue)
            }
            val onOpenInPane = openInPaneValue as (Int) -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1633490746)
            // Depends on paneIndex rather than tab, because the callback captures only the index.
            val closePaneChanged = composer.changed(onClosePane) or composer.changed(paneIndex)
            var closePaneValue = composer.rememberedValue()
            if (closePaneChanged || closePaneValue == Composer.Empty) {
                closePaneValue = ClosePaneCallback(onClosePane, paneIndex)
                composer.updateRememberedValue(closePaneValue)
            }
            val closePaneAction = closePaneValue as () -> Unit
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1633490746)
            val dropChanged = composer.changed(onDropTab) or composer.changed(tab)
            var dropValue = composer.rememberedValue()
            if (dropChanged || dropValue == Composer.Empty) {
                dropValue = TabDropCallback(onDropTab, tab)
                composer.updateRememberedValue(dropValue)
            }
            val onDrop = dropValue as (com.evratra.rembrowse.model.PaneDropTarget) -> Unit
            composer.endReplaceGroup()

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
                composer,
                0,
                0
            )
            // Pairs with the group opened before pane state is read. Every path in this branch
            // must reach it.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
