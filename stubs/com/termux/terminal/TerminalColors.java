/*
 * Stand-in for Termux's com.termux.terminal.TerminalColors: one emulator's current colour table,
 * reset from the shared COLOR_SCHEME.
 */
package com.termux.terminal;

public final class TerminalColors {

    public static final TerminalColorScheme COLOR_SCHEME = new TerminalColorScheme();

    public final int[] mCurrentColors = new int[TextStyle.NUM_INDEXED_COLORS];

    public TerminalColors() {
        reset();
    }

    public void reset() {
        System.arraycopy(COLOR_SCHEME.mDefaultColors, 0, mCurrentColors, 0, TextStyle.NUM_INDEXED_COLORS);
    }
}
