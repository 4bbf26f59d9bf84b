/*
 * On disposal, removes the drag hit test, so TabDragState.target reads null until a hit test is
 * set again.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class TiledBrowserGridDragDisposable(
    private val dragState: TabDragState,
) : DisposableEffectResult {
    override fun dispose() {
        dragState.hitTest = null
    }
}
