package com.evratra.rembrowse.ui.components

/**
 * Groups the terminal settings callbacks into one value so they can be passed down together
 * instead of as separate parameters.
 */
internal data class TerminalSettingsActions(
    val onSaveHost: (WorkspaceFileHost, String, String?) -> Unit,
    val onDeleteHost: (String) -> Unit,
    val onConnectHost: (String) -> Unit,
    val onGenerateKey: (String) -> Unit,
    val onImportKey: (String?, String, String?) -> Unit,
    val onDeleteKey: (String) -> Unit,
    val onForgetKnownHost: (String) -> Unit,
    val onSetFontSize: (Int) -> Unit,
    val onSetTheme: (WorkspaceTerminalTheme) -> Unit,
    val onSetFont: (WorkspaceTerminalFont) -> Unit,
    val onSetCursorStyle: (WorkspaceTerminalCursorStyle) -> Unit,
    val onSetSuggestions: (Boolean) -> Unit,
    val onSetRememberCommands: (Boolean) -> Unit,
    val onClearCommandHistory: () -> Unit,
)
