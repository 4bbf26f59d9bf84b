/*
 * Each tap invokes the cancel callback the State holds at tap time, so updated callbacks still
 * apply.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectCancelTap(cancel: State<() -> Unit>) {
    detectTapGestures(onTap = { cancel.value.invoke() })
}
