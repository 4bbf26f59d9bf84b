package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** Releases the cursor claim when the owner leaves composition. */
internal class CursorClaimRelease(
    private val cursorClaim: ChromePointerIconClaim,
    private val claimant: Any,
) : DisposableEffectResult {
    /**
     * Passes false for the same claimant object that was given at construction.
     */
    override fun dispose() = cursorClaim.set(claimant, false)
}
