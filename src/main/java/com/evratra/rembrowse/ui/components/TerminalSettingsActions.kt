/*
 * Groups the callbacks that the terminal settings UI uses for hosts, keys, known hosts, appearance
 * and command history into one value. As a data class, its equality compares each lambda, and
 * lambdas are equal only by identity, so rebuilding it from fresh lambdas gives an unequal value.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.SshHost
import com.evratra.rembrowse.model.TerminalCursorStyle
import com.evratra.rembrowse.model.TerminalFont
import com.evratra.rembrowse.model.TerminalThemePreset

data class TerminalSettingsActions(
    val onSaveHost: (SshHost, String?, Boolean) -> Unit,
    val onDeleteHost: (String) -> Unit,
    val onConnectHost: (SshHost) -> Unit,
    val onGenerateKey: (String) -> Unit,
    val onImportKey: (String, String, String?) -> Result<*>,
    val onDeleteKey: (String) -> Unit,
    val onForgetKnownHost: (String) -> Unit,
    val onSetFontSize: (Int) -> Unit,
    val onSetTheme: (TerminalThemePreset) -> Unit,
    val onSetFont: (TerminalFont) -> Unit,
    val onSetCursorStyle: (TerminalCursorStyle) -> Unit,
    val onSetSuggestions: (Boolean) -> Unit,
    val onSetRememberCommands: (Boolean) -> Unit,
    val onClearCommandHistory: () -> Unit,
)
