/*
 * Projects a BrowserUiState flow onto its settings. Each collect collects upstream again through
 * OnCreateSettingsCollector, so unchanged settings are emitted again on every upstream emission.
 */
package com.evratra.rembrowse

import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.BrowserUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OnCreateSettingsFlow(private val upstream: Flow<BrowserUiState>) : Flow<BrowserSettings> {
    override suspend fun collect(collector: FlowCollector<BrowserSettings>) {
        upstream.collect(OnCreateSettingsCollector(collector))
    }
}
