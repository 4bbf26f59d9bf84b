package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult

private class ExtensionsSheetPlaceDialogWindowOnDispose : DisposableEffectResult {
  /**
   * Disposal releases nothing here.
   */
  override fun dispose() {
  }

}
