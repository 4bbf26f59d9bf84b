/*
 * Lists the ways a pane can draw a tab's page, each with a label and description for display, and
 * turns a stored constant name back into an entry.
 */
package com.evratra.rembrowse.model

/**
 * How the pane renders a tab.
 */
enum class PageRendering(
    val label: String,
    val description: String,
) {
    STANDARD(
        label = "Standard",
        description = "Recommended. Pages are drawn inside the window, " + "without the extra work for every frame that earlier versions did.",
    ),
    DIRECT(
        label = "Direct (experimental)",
        description = "Pages go straight to the screen, which can scroll more smoothly still. " + "A pane may flicker while it is resized or when it opens.",
    ),
    LEGACY(
        label = "As in 0.13.2 and earlier",
        description = "How earlier versions drew pages. Only useful to compare scrolling " + "against the other two.",
    ),
    ;

    companion object {
        val DEFAULT: PageRendering = STANDARD

        /**
         * Compares against the exact, case-sensitive constant name. Null or an unmatched name
         * yields DEFAULT, so "direct" gives STANDARD.
         */
        fun fromNameOrDefault(name: String?): PageRendering = entries.find { it.name == name } ?: DEFAULT
    }
}
