/*
 * Int callback handing the given index unchanged to reloadOrStop on the captured BrowserViewModel.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class ReloadOrStopReference(
    private val receiver: BrowserViewModel,
) : Function1<Int, Unit> {
    override fun invoke(index: Int): Unit = receiver.reloadOrStop(index)
}
