/*
 * Turns a BrowserUiState flow into a fullscreen Boolean flow. Each collect collects upstream again
 * through OnCreateFullscreenCollector and keeps repeated values.
 */
package com.evratra.rembrowse

import com.evratra.rembrowse.model.BrowserUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OnCreateFullscreenFlow(private val upstream: Flow<BrowserUiState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(OnCreateFullscreenCollector(collector))
    }
}
