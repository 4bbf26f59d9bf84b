package com.evratra.rembrowse.ui.components

/**
 * Ties a command to its dismiss callback so a row click can run it.
 */
private class CommandPaletteRunAction(
    private val command: PaletteCommand,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() { runCommand(onDismiss, command) }
}
