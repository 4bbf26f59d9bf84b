/*
 * Maps each BrowserUiState to true when fullscreenTabId is non-null and to false otherwise, then
 * emits it to the wrapped collector.
 */
package com.evratra.rembrowse

import com.evratra.rembrowse.model.BrowserUiState
import kotlinx.coroutines.flow.FlowCollector

internal class OnCreateFullscreenCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<BrowserUiState> {
    override suspend fun emit(value: BrowserUiState) {
        collector.emit(value.fullscreenTabId != null)
    }
}
