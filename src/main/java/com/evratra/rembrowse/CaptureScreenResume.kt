package com.evratra.rembrowse

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class CaptureScreenResume(
    private val continuation: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Results after the first are dropped, since resuming a continuation twice throws
     * IllegalStateException.
     */
    override fun invoke(value: Boolean) {
        // Only resume while the capture is still awaited.
        if (continuation.isActive) {
            continuation.resume(value)
        }
    }
}
