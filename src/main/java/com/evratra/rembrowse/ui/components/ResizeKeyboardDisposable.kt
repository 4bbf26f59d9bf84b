/*
 * Effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult

private class ResizeKeyboardDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
