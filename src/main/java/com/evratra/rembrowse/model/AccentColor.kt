package com.evratra.rembrowse.model

/**
 * The accent colors offered in settings, each with its display label.
 */
enum class AccentColor(val label: String) {
    /**
     * MAROON is the fallback for unrecognized names and matches the settings default.
     */
    MAROON("Maroon"),
    ROSE("Rose"),
    PURPLE("Purple"),
    BLUE("Blue"),
    TEAL("Teal"),
    GREEN("Green");

    companion object {
        /** A missing or unrecognized name reads back as the default. */
        fun fromNameOrDefault(name: String?): AccentColor =
            entries.firstOrNull { it.name == name } ?: MAROON
    }
}
