package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** Removes the region when its owner leaves composition. */
internal class RegionRemoval(
    private val state: ScreenCaptureState,
    private val key: String,
) : DisposableEffectResult {
    /**
     * Removes whatever entry holds this key, even if it was set again later.
     */
    override fun dispose() = state.removeRegion(key)
}
