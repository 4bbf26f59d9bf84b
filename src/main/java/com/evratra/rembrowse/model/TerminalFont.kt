package com.evratra.rembrowse.model

/** The monospace font families the terminal can render with. */
enum class TerminalFont(val label: String) {
    JETBRAINS_MONO("JetBrains Mono"),
    FIRA_MONO     ("Fira Mono"),
    SYSTEM        ("System monospace");

    companion object {
        val DEFAULT = JETBRAINS_MONO
        /**
         * Matches the constant name, not the label; null or unknown gives JETBRAINS_MONO.
         */
        fun fromNameOrDefault(s: String?): TerminalFont = entries.find { it.name == s } ?: DEFAULT
    }
}
