package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

/**
 * Signature: (Ljava/lang/String;)V
 */
internal class ResetSplitReference(
    private val receiver: BrowserViewModel,
) : Function1<String, Unit> {
    /**
     * Forwards the string argument unchanged to resetSplit on the captured view model.
     */
    override fun invoke(p1: String): Unit = receiver.resetSplit(p1)
}
