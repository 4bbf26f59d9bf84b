package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without acting on them.
private suspend fun PointerInputScope.absorbTaps() {
    // The tap is consumed here, so it does not reach content beneath.
    detectTapGestures(onTap = { })
}
