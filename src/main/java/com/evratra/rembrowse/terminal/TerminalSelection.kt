/*
 * A pair of cell positions for a terminal text selection, which can be put in reading order or
 * moved up by whole rows.
 */
package com.evratra.rembrowse.terminal

/**
 * A selection in terminal cells. The anchor is where the selection started; the focus is where it
 * currently ends.
 */
data class TerminalSelection(
    val anchorColumn: Int,
    val anchorRow: Int,
    val focusColumn: Int,
    val focusRow: Int,
) {
    /** The selection from its top-left to its bottom-right, whichever way it was dragged. */
    fun normalized(): Range =
        if (anchorRow < focusRow || anchorRow == focusRow && anchorColumn <= focusColumn) {
            // Row decides first, then column. Anchor (7,2) with focus (4,2) is swapped, giving
            // Range(4,2,7,2); equal points stay as they are.
            Range(anchorColumn, anchorRow, focusColumn, focusRow)
        } else {
            Range(focusColumn, focusRow, anchorColumn, anchorRow)
        }

    /** Moves the selection up [rows] rows. */
    fun shiftedUp(rows: Int) = copy(anchorRow = anchorRow - rows, focusRow = focusRow - rows)

    /**
     * Start comes no later than end in row-major order when built by normalized.
     */
    data class Range(
        val startColumn: Int,
        val startRow: Int,
        val endColumn: Int,
        val endRow: Int,
    )
}
