/*
 * Returns a DisposableEffectResult whose dispose does nothing, so disposal has nothing to undo.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal fun noListenerDisposable(): DisposableEffectResult {
  return object : DisposableEffectResult {
    override fun dispose() {
      }
  }
}
