package com.evratra.rembrowse.model

/** Cursor shapes; [emulatorStyle] is the numeric style handed to the terminal emulator. */
enum class TerminalCursorStyle(val label: String, val emulatorStyle: Int) {
    /**
     * Not in declaration order: BAR passes 2 and UNDERLINE passes 1 to the emulator.
     */
    BLOCK ("Block",     0),
    BAR   ("Bar",       2),
    UNDERLINE("Underline", 1);

    companion object {
        val DEFAULT = BLOCK
        /**
         * Matches the constant name, not the label; null or unknown gives BLOCK.
         */
        fun fromNameOrDefault(s: String?): TerminalCursorStyle = entries.find { it.name == s } ?: DEFAULT
    }
}
