/*
 * Turns BrowserViewModel.commitSplitRatios into a no-argument function value that calls it on
 * every invocation.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class CommitSplitRatiosReference(
    private val receiver: BrowserViewModel,
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.commitSplitRatios()
}
