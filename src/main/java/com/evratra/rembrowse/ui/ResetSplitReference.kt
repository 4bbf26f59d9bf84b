/*
 * String callback that forwards a split path unchanged to resetSplit on the captured
 * BrowserViewModel.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class ResetSplitReference(
    private val receiver: BrowserViewModel,
) : Function1<String, Unit> {
    override fun invoke(path: String): Unit = receiver.resetSplit(path)
}
