package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evratra.rembrowse.model.DownloadNotice

// Re-runs the download content with the same arguments when its scope recomposes.
private class DownloadsPanelContentLambda(
    private val notice: DownloadNotice,
    private val text: String,
    private val onAction: (DownloadNotice) -> Unit,
    private val onDismiss: () -> Unit,
    private val onClear: () -> Unit,
    private val modifier: Modifier,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both flag values are forwarded exactly as captured, so the re-run matches the original
        // call with the same notice, text, callbacks and modifier.
        downloadsPanelContent(notice, text, onAction, onDismiss, onClear, modifier, changedFlags, defaultFlags)
    }
}
