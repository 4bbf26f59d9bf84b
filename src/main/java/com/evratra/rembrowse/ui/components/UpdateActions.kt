package com.evratra.rembrowse.ui.components

/** Azioni di update: controllo, download, annullamento, installazione e controllo automatico. */
data class UpdateActions(
    val onCheck: () -> Unit,
    val onDownload: () -> Unit,
    val onCancel: () -> Unit,
    val onInstall: () -> Unit,
    val onSetCheckAutomatically: (Boolean) -> Unit,
)
