/*
 * Reports a drop of this tab onto a pane target to the handler.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.DropZone
import com.evratra.rembrowse.model.PaneDropTarget

internal class TabDropCallback(
    private val onDropTab: (String, Int, DropZone) -> Unit,
    private val tab: BrowserTab,
) : (PaneDropTarget) -> Unit {
    override fun invoke(target: PaneDropTarget) {
        // Sends the tab id, not the tab object.
        onDropTab(tab.id, target.paneIndex, target.zone)
    }
}
