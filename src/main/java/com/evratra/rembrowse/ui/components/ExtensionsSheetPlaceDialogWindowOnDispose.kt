/*
 * Disposal result whose dispose does nothing, so teardown releases nothing.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class ExtensionsSheetPlaceDialogWindowOnDispose : DisposableEffectResult {
  override fun dispose() {
  }

}
