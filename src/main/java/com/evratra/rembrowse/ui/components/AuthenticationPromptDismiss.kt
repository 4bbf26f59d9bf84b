/*
 * Wraps a prompt and its onResolved callback as a () -> Unit, so a caller can hold it as a dismiss
 * handler that forwards both to pagePromptDialogDismiss.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.PagePrompt

internal class AuthenticationPromptDismiss(
    private val prompt: PagePrompt,
    private val onResolved: () -> Unit,
) : () -> Unit {
    override fun invoke() = pagePromptDialogDismiss(prompt, onResolved)
}
