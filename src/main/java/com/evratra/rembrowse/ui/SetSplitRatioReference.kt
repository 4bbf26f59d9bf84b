/*
 * Two-argument callback passing a split path and a Float ratio to BrowserViewModel.setSplitRatio,
 * with no clamping of the ratio first.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class SetSplitRatioReference(
    private val receiver: BrowserViewModel,
) : Function2<String, Float, Unit> {
    override fun invoke(path: String, ratio: Float): Unit = receiver.setSplitRatio(path, ratio)
}
