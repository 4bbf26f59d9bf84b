package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.evratra.rembrowse.model.DownloadNotice

// Re-runs the download content with the same arguments when its scope recomposes.
private class DownloadsPanelContentLambda(
    private val notice: DownloadNotice,
    private val error: String,
    private val onAction: (DownloadNotice) -> Unit,
    private val onDismiss: () -> Unit,
    private val onShowDownloads: () -> Unit,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        // The re-run matches the original call with the same notice, error, callbacks and modifier:
        // the notice bar, whose action opens the notice's download or shows the list.
        DownloadNoticeBar(notice, error, { onAction(notice) }, onShowDownloads, onDismiss, modifier)
    }
}
