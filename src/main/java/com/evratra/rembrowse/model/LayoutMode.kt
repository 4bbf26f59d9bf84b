package com.evratra.rembrowse.model

/**
 * Predefined split-tab layouts. Each mode is a fixed pane grid (columns × rows)
 * showing a fixed number of web views (panes) on one screen within a single tab.
 */
enum class LayoutMode(
    private val label: String,
    private val description: String,
    /** How many web views (panes) this layout shows. */
    val paneCount: Int,
    /** Side-by-side columns in the web-content area. */
    val columns: Int,
    /** Stacked rows in the web-content area. */
    val rows: Int,
) {
    /** Single view — no split. */
    SINGLE_1X1(label = "1x1", description = "Single pane", paneCount = 1, columns = 1, rows = 1),

    /** Two panes side by side. */
    SPLIT_1X2(label = "1x2", description = "Side by side", paneCount = 2, columns = 2, rows = 1),

    /** Two panes stacked. */
    SPLIT_2X1(label = "2x1", description = "Stacked", paneCount = 2, columns = 1, rows = 2),

    /** Three panes: one and two. */
    SPLIT_1_2(label = "1+2", description = "One and two", paneCount = 3, columns = 2, rows = 2),

    /** Four panes in a 2x2 grid. */
    GRID_2X2(label = "2x2", description = "Grid", paneCount = 4, columns = 2, rows = 2);

    /**
     * Matches the enum constant name, such as "GRID_2X2", not the label "2x2", and is
     * case-sensitive. A null, blank or misspelled name restores SINGLE_1X1. Renaming a constant
     * silently resets any saved value to the single layout.
     */
    companion object {
        /** Lenient restore: any unknown/absent name falls back to the single layout. */
        fun fromNameOrDefault(name: String?): LayoutMode =
            entries.find { it.name == name } ?: SINGLE_1X1
    }
}
