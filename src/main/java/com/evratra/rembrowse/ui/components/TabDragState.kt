/*
 * Holds one tab drag as Compose snapshot state, so readers recompose as it changes. A drag runs
 * start, then any number of moveTo calls, then finish or cancel. The target is recomputed on each
 * read from the dragged id and position, through whichever hitTest is installed.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.evratra.rembrowse.model.PaneDropTarget

class TabDragState {
    var draggedTabId by mutableStateOf<String?>(null)
        private set
    var position by mutableStateOf(Offset.Zero)
        private set

    // Maps a pointer position and the dragged tab id to the pane drop target under it.
    internal var hitTest by mutableStateOf<((Offset, String) -> PaneDropTarget?)?>(null)

    val target: PaneDropTarget?
        get() = draggedTabId?.let { dragged -> hitTest?.invoke(position, dragged) }

    fun start(tabId: String, startPosition: Offset) {
        draggedTabId = tabId
        position = startPosition
    }

    fun moveTo(nextPosition: Offset) {
        position = nextPosition
    }

    fun finish(): PaneDropTarget? {
        // The target must be read before cancel, because clearing draggedTabId makes target null.
        // If no hitTest is installed, the drop returns null.
        val dropTarget = target
        cancel()
        return dropTarget
    }

    fun cancel() {
        draggedTabId = null
    }
}
