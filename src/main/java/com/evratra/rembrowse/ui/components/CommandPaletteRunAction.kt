package com.evratra.rembrowse.ui.components

/**
 * Ties a command to its dismiss callback so a row click can run it.
 */
internal class CommandPaletteRunAction(
    private val command: PaletteCommand,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() { runCommand(onDismiss, command) }
}

/** Dismisses the palette, then runs the command's action. */
internal fun runCommand(onDismiss: () -> Unit, command: PaletteCommand) {
    onDismiss()
    command.action()
}
