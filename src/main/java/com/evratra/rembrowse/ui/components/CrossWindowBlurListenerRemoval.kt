/*
 * Undoes a cross-window blur listener registration: when the Compose effect is disposed, it
 * removes the stored listener from the window manager.
 */
package com.evratra.rembrowse.ui.components

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import java.util.function.Consumer

internal class CrossWindowBlurListenerRemoval(
  private val windowManager: WindowManager,
  private val listener: Consumer<Boolean>,
) : DisposableEffectResult {
  override fun dispose() {
    windowManager.removeCrossWindowBlurEnabledListener(listener)
  }
}
