/*
 * Keeps gesture state across press, move and release so a caller can decide whether the current
 * selection came from a double-click on a word. press starts a gesture and extends or restarts the
 * click run, move marks the gesture as a drag once it leaves the touch slop, and release ends it.
 * isDoubleClickWord combines that state with the caret last drawn and the current selection.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextRange

/**
 * Tracks raw presses on the address field to tell a plain caret press from a double-click word
 * selection.
 */
class AddressFieldPresses {
    private var lastPressAt = 0L
    private var lastPressPosition = Offset.Zero

    /**
     * Presses in the current run; it starts at 0, so the first press always yields 1.
     */
    private var clickCount = 0

    /**
     * Origin for the drag test in move; press sets it together with lastPressPosition.
     */
    private var pressPosition = Offset.Zero
    var pressed = false
        private set
    private var moved = false

    /**
     * Set from outside and cleared by every press; while true, isDoubleClickWord returns false.
     */
    var wordNarrowed = false
    var selectAllPending = false

    /** True while the field owns keyboard focus. */
    var focused = false

    /** The caret the field was last drawn with, or null. */
    var lastCaret: Int? = null

    /**
     * Starts a gesture. Example: multiClickMs 300, slop 10, previous press at 1000 ms; a press at
     * 1250 ms 5 px away makes clickCount 2, while one at 1400 ms restarts it at 1.
     */
    fun press(atMs: Long, position: Offset, multiClickMs: Long, multiClickSlop: Float) {
        // A press close enough in time and space to the previous one continues the click run.
        clickCount = if (clickCount > 0 && atMs - lastPressAt <= multiClickMs &&
            (position - lastPressPosition).getDistance() <= multiClickSlop
        ) clickCount + 1 else 1
        lastPressAt = atMs
        lastPressPosition = position
        pressPosition = position
        pressed = true
        moved = false
        // Resetting moved and wordNarrowed keeps state from an earlier gesture out of this one.
        wordNarrowed = false
    }

    fun move(position: Offset, touchSlop: Float) {
        // moved is only ever set here, never cleared, so leaving the slop once marks the whole
        // gesture as a drag even if the pointer comes back.
        if ((position - pressPosition).getDistance() > touchSlop) {
            moved = true
        }
    }

    fun release() {
        // Only pressed is cleared; clickCount and the last press time stay, so the next press can
        // continue the run.
        pressed = false
    }

    /**
     * True only while pressed on the second click of a run, with no drag or narrowing, a non-empty
     * selection and the last caret inside it, ends included; selection 4 to 9 with caret 6 passes,
     * caret 10 fails, and no recorded caret gives false.
     */
    fun isDoubleClickWord(selection: TextRange): Boolean {
        val caret = lastCaret ?: return false
        return pressed && clickCount == 2 && !moved && !wordNarrowed &&
            !selection.collapsed &&
            caret <= selection.max && selection.min <= caret
    }
}
