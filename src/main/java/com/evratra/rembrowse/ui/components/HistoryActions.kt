package com.evratra.rembrowse.ui.components

// Callbacks for opening, removing and clearing history entries.
data class HistoryActions(
    val onOpen: (String) -> Unit,
    val onRemove: (String) -> Unit,
    val onClear: () -> Unit,
)
