/*
 * Wraps the window callback of the Compose dialog that hosts the current view, so that the
 * dialog's touch events go through a touchpad filter.
 */
package com.evratra.rembrowse.ui.components

import android.view.ViewConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import com.evratra.rembrowse.engine.TouchpadInputFilter
import kotlin.math.max

/**
 * Modalità touchpad anche sopra i `Dialog` di Compose: avvolge il callback della finestra
 * del dialog, se non è già avvolto. Rieseguito quando cambia la view.
 */
@Composable
fun TouchpadAsMouseInDialog() {
    val view = LocalView.current
    DisposableEffect(view) {
        // Only a view hosted in a dialog window has a DialogWindowProvider parent; anywhere else
        // this is null and nothing is installed.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        if (dialogWindow != null) {
            val original = dialogWindow.callback
            // Skipping an already wrapped callback keeps a rerun of the effect from stacking one
            // filter inside another.
            if (original != null && original !is TouchpadWindowCallback) {
                val dm = view.resources.displayMetrics
                // Takes the largest density value; for example, densityDpi 420, xdpi 409.4 and
                // ydpi 411.2 give 420.
                val dpi = max(dm.densityDpi.toFloat(), max(dm.xdpi, dm.ydpi))
                val systemSlop = ViewConfiguration.get(view.context).scaledTouchSlop
                dialogWindow.setCallback(
                    TouchpadWindowCallback(
                        original,
                        TouchpadInputFilter(TouchpadInputFilter.scrollSlopPx(dpi, systemSlop)),
                    ),
                )
            }
        }
        // Nothing is undone on dispose, so the wrapper stays on the dialog window after this
        // composable leaves.
        onDispose { }
    }
}
