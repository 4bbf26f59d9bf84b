package com.evratra.rembrowse.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Calls [onEnter] when [entered] becomes true and [onExit] when that state is left
 * again, always using the latest callbacks.
 */
@Composable
fun FullscreenWindowEffect(entered: Boolean, onEnter: () -> Unit, onExit: () -> Unit) {
    val latestOnEnter by rememberUpdatedState(onEnter)
    val latestOnExit by rememberUpdatedState(onExit)
    // Keyed on entered, so each flip disposes the old effect: true to false runs onExit, and
    // leaving composition while entered does too.
    DisposableEffect(entered) {
        if (entered) latestOnEnter()
        onDispose {
            // Only undo what was entered.
            if (entered) latestOnExit()
        }
    }
}
