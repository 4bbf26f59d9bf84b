/*
 * Turns a pointer position during a tab drag into a drop target over panes that have already been
 * laid out. dropTargetAt takes the pane nearest the pointer and rejects it if it is too far away,
 * shows the dragged tab itself, or has no area. It then picks a zone from where the pointer sits
 * inside that pane, or forces CENTER once the pane count is at the limit. The preview is the half
 * of the pane the dropped tab would take, or the whole pane for CENTER.
 */
package com.evratra.rembrowse.model

data class PaneGeometry(
    val panes: List<PanePlacement>,
    val dividers: List<DividerPlacement>,
) {
    fun dropTargetAt(x: Float, y: Float, draggedTabId: String, maxDistance: Float): PaneDropTarget? {
        // An empty pane list gives no minimum, so there is no target.
        val targetIndex = panes.indices.minByOrNull { index -> panes[index].rect.distanceTo(x, y) } ?: return null
        val target = panes[targetIndex]
        val rect = target.rect
        if (rect.distanceTo(x, y) > maxDistance || target.tabId == draggedTabId || rect.width <= 0f || rect.height <= 0f) return null
        val draggedIsInWorkspace = panes.any { it.tabId == draggedTabId }
        // A tab already on screen frees its own slot when moved. With 4 panes including the
        // dragged one, 3 < 4 and splitting is allowed. With 4 panes from outside it, only CENTER
        // remains.
        val wouldExceedGrid = panes.size - (if (draggedIsInWorkspace) 1 else 0) >= MAX_PANES
        val zone = if (wouldExceedGrid) {
            DropZone.CENTER
        } else {
            // Biases are clamped because the pointer may lie outside the rect, up to maxDistance
            // away.
            val horizontalBias = ((x - rect.left) / rect.width).coerceIn(0f, 1f)
            val verticalBias = ((y - rect.top) / rect.height).coerceIn(0f, 1f)
            zoneAt(horizontalBias, verticalBias)
        }
        val preview = when (zone) {
            DropZone.LEFT -> rect.copy(width = rect.width / 2f)
            DropZone.RIGHT -> rect.copy(left = rect.left + rect.width / 2f, width = rect.width / 2f)
            DropZone.TOP -> rect.copy(height = rect.height / 2f)
            DropZone.BOTTOM -> rect.copy(top = rect.top + rect.height / 2f, height = rect.height / 2f)
            DropZone.CENTER -> rect
        }
        return PaneDropTarget(targetIndex, zone, preview)
    }

    private fun zoneAt(x: Float, y: Float): DropZone {
        // Example: (0.1, 0.5) is outside the inner box, and the edge distances 0.1, 0.9, 0.5 and
        // 0.5 select LEFT. When distances tie, minBy keeps the earlier entry, so LEFT/RIGHT win
        // over TOP/BOTTOM.
        val inner = 0.25f..0.75f
        if (x in inner && y in inner) return DropZone.CENTER
        // Otherwise pick the edge the point is closest to.
        return listOf(
            DropZone.LEFT to x,
            DropZone.RIGHT to 1f - x,
            DropZone.TOP to y,
            DropZone.BOTTOM to 1f - y,
        ).minBy { it.second }.first
    }

    internal companion object {
        // Once this many panes are shown, drops only replace a pane instead of splitting it.
        const val MAX_PANES = 4
    }
}
