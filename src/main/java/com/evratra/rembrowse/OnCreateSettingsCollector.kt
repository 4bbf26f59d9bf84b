/*
 * Forwards only the settings field of each BrowserUiState to the wrapped collector, with one
 * emission for each upstream state.
 */
package com.evratra.rembrowse

import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.BrowserUiState
import kotlinx.coroutines.flow.FlowCollector

internal class OnCreateSettingsCollector(
    private val collector: FlowCollector<BrowserSettings>,
) : FlowCollector<BrowserUiState> {
    override suspend fun emit(value: BrowserUiState) {
        collector.emit(value.settings)
    }
}
