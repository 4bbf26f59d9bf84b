package com.evratra.rembrowse.ui.components

import androidx.compose.ui.focus.FocusRequester
import com.evratra.rembrowse.model.PrintPreview

/**
 * Gathers the preview, details, file name with its change callback, save failure flag, save focus,
 * Enter callback and actions.
 */
internal class PrintForm(
    val preview: PrintPreview,
    val details: PrintDetails,
    val fileName: String,
    val onFileNameChange: (String) -> Unit,
    val saveFailed: Boolean,
    val saveFocus: FocusRequester,
    val onEnterTaken: () -> Unit,
    val actions: PrintActions
)
