/*
 * Disposal of a split divider's effect: it releases this claimant's pointer icon claim and ends
 * any hold still active.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SplitDividerDisposable<T>(
    private val cursorClaim: ChromePointerIconClaim,
    private val claimant: Any,
    private val isHeld: MutableState<Boolean>,
    private val latestOnHeldChange: State<(T?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        cursorClaim.set(claimant, false)
        if (isHeld.value) {
            // The callback is called only when a hold is in progress, so listeners learn that it
            // ended.
            latestOnHeldChange.value(null)
        }
    }
}
