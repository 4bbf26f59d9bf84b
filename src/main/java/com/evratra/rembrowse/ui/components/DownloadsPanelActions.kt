package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.DownloadNotice

/**
 * Per-download actions take the notice; the last two act on the whole panel.
 */
class DownloadsPanelActions(
    val onOpen: (DownloadNotice) -> Unit,
    val onCancel: (DownloadNotice) -> Unit,
    val onRemove: (DownloadNotice) -> Unit,
    val onClearFinished: () -> Unit,
    val onOpenFolder: () -> Unit,
)
