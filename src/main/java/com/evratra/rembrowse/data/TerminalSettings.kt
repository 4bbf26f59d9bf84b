/*
 * Holds one immutable set of terminal display and input options; as a data class it compares by
 * value, and copy yields a changed set.
 */
package com.evratra.rembrowse.data

import com.evratra.rembrowse.model.TerminalCursorStyle
import com.evratra.rembrowse.model.TerminalFont
import com.evratra.rembrowse.model.TerminalThemePreset

data class TerminalSettings(
    val fontSizeSp: Int,
    val theme: TerminalThemePreset,
    val font: TerminalFont,
    val cursorStyle: TerminalCursorStyle,
    val suggestions: Boolean,
    val rememberCommands: Boolean,
) {
    companion object
}
