/*
 * Disposal result that recycles the held bitmap, then clears the state so it no longer points at a
 * recycled bitmap.
 */
package com.evratra.rembrowse.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PreviewPageRecycle(private val bitmap: MutableState<Bitmap?>) : DisposableEffectResult {
    override fun dispose() {
        bitmap.value?.recycle()
        bitmap.value = null
    }
}
