package com.evratra.rembrowse.ui.components

/**
 * Per-download actions take the download's id; the last two act on the whole panel.
 */
class DownloadsPanelActions(
    val onOpen: (String) -> Unit,
    val onCancel: (String) -> Unit,
    val onRemove: (String) -> Unit,
    val onClearFinished: () -> Unit,
    val onOpenFolder: () -> Unit,
)
