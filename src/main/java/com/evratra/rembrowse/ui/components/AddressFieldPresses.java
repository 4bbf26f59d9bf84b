/*
 * Keeps gesture state across press, move and release so a caller can decide whether the current
 * selection came from a double-click on a word. press starts a gesture and extends or restarts the
 * click run, move marks the gesture as a drag once it leaves the touch slop, and release ends it.
 * isDoubleClickWord combines that state with the caret last drawn and the current selection.
 */
package com.evratra.rembrowse.ui.components;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.text.TextRange;

/**
 * Tracks raw presses on the address field to tell a plain caret press from a double-click word
 * selection.
 */
public final class AddressFieldPresses {
    private long lastPressAt = 0;
    private long lastPressPosition = Offset.Companion.getZero_F1C5BW0();
    /**
     * Presses in the current run; it starts at 0, so the first press always yields 1.
     */
    private int clickCount = 0;
    /**
     * Origin for the drag test in move; press sets it together with lastPressPosition.
     */
    private long pressPosition = Offset.Companion.getZero_F1C5BW0();
    private boolean pressed = false;
    private boolean moved = false;
    /**
     * Set from outside through setWordNarrowed and cleared by every press; while true,
     * isDoubleClickWord returns false.
     */
    private boolean wordNarrowed = false;
    private boolean selectAllPending = false;
    /** True while the field owns keyboard focus. */
    private boolean focused = false;
    /** The caret the field was last drawn with, or null. */
    private Integer lastCaret = null;

    public final boolean getPressed() {
        return pressed;
    }

    public final boolean getSelectAllPending() {
        return selectAllPending;
    }

    public final void setSelectAllPending(boolean value) {
        selectAllPending = value;
    }

    public final boolean getFocused() {
        return focused;
    }

    public final void setFocused(boolean value) {
        focused = value;
    }

    public final Integer getLastCaret() {
        return lastCaret;
    }

    public final void setLastCaret(Integer value) {
        lastCaret = value;
    }

    public final void setWordNarrowed(boolean value) {
        wordNarrowed = value;
    }

    /**
     * Starts a gesture. Example: multiClickMs 300, slop 10, previous press at 1000 ms; a press at
     * 1250 ms 5 px away makes clickCount 2, while one at 1400 ms restarts it at 1.
     */
    public final void press_ubNVwUQ(long atMs, long position, long multiClickMs, float multiClickSlop) {
        // A press close enough in time and space to the previous one continues the click run.
        clickCount = clickCount > 0 && atMs - lastPressAt <= multiClickMs
                && Offset.getDistance_impl(Offset.minus_MK_Hz9U(position, lastPressPosition)) <= multiClickSlop
                ? clickCount + 1 : 1;
        lastPressAt = atMs;
        lastPressPosition = position;
        pressPosition = position;
        pressed = true;
        moved = false;
        // Resetting moved and wordNarrowed keeps state from an earlier gesture out of this one.
        wordNarrowed = false;
    }

    public final void move_3MmeM6k(long position, float touchSlop) {
        // moved is only ever set here, never cleared, so leaving the slop once marks the whole
        // gesture as a drag even if the pointer comes back.
        if (Offset.getDistance_impl(Offset.minus_MK_Hz9U(position, pressPosition)) > touchSlop) {
            moved = true;
        }
    }

    public final void release() {
        // Only pressed is cleared; clickCount and the last press time stay, so the next press can
        // continue the run.
        pressed = false;
    }

    /**
     * True only while pressed on the second click of a run, with no drag or narrowing, a non-empty
     * selection and the last caret inside it, ends included; selection 4 to 9 with caret 6 passes,
     * caret 10 fails, and no recorded caret gives false.
     */
    public final boolean isDoubleClickWord_5zc_tL8(long selection) {
        Integer caret = lastCaret;
        if (caret == null) {
            return false;
        }
        int caretValue = caret.intValue();
        return pressed && clickCount == 2 && !moved && !wordNarrowed
                && !TextRange.getCollapsed_impl(selection)
                && caretValue <= TextRange.getMax_impl(selection) && TextRange.getMin_impl(selection) <= caretValue;
    }
}
