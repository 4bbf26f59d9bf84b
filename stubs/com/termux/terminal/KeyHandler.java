/*
 * Stand-in for Termux's com.termux.terminal.KeyHandler: the xterm byte sequences for Android's
 * special keys (arrows, Home/End, Page Up/Down, Insert/Delete, F1-F12, Enter, Backspace, Tab,
 * Escape), with xterm's modifier parameter (1 + Shift 1 + Alt 2 + Ctrl 4) and the cursor-key
 * application mode (ESC O instead of CSI). Other keys give null.
 */
package com.termux.terminal;

import android.view.KeyEvent;

public final class KeyHandler {

    public static final int KEYMOD_ALT = 0x80000000;
    public static final int KEYMOD_CTRL = 0x40000000;
    public static final int KEYMOD_SHIFT = 0x20000000;
    public static final int KEYMOD_NUM_LOCK = 0x10000000;

    private KeyHandler() {
    }

    /**
     * keypadApplication is never read, and numeric keypad keys other than Enter give null here.
     * Termux's KeyHandler maps those keys and uses this flag to choose their application-mode
     * sequences.
     */
    public static String getCode(int keyCode, int keyMode, boolean cursorApp, boolean keypadApplication) {
        int modifier = 1 + ((keyMode & KEYMOD_SHIFT) != 0 ? 1 : 0) + ((keyMode & KEYMOD_ALT) != 0 ? 2 : 0)
            + ((keyMode & KEYMOD_CTRL) != 0 ? 4 : 0);
        String alt = (keyMode & KEYMOD_ALT) != 0 ? "\033" : "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return cursor('A', modifier, cursorApp);
            case KeyEvent.KEYCODE_DPAD_DOWN: return cursor('B', modifier, cursorApp);
            case KeyEvent.KEYCODE_DPAD_RIGHT: return cursor('C', modifier, cursorApp);
            case KeyEvent.KEYCODE_DPAD_LEFT: return cursor('D', modifier, cursorApp);
            case KeyEvent.KEYCODE_MOVE_HOME: return cursor('H', modifier, cursorApp);
            case KeyEvent.KEYCODE_MOVE_END: return cursor('F', modifier, cursorApp);
            case KeyEvent.KEYCODE_F1: return function('P', modifier);
            case KeyEvent.KEYCODE_F2: return function('Q', modifier);
            case KeyEvent.KEYCODE_F3: return function('R', modifier);
            case KeyEvent.KEYCODE_F4: return function('S', modifier);
            case KeyEvent.KEYCODE_F5: return tilde(15, modifier);
            case KeyEvent.KEYCODE_F6: return tilde(17, modifier);
            case KeyEvent.KEYCODE_F7: return tilde(18, modifier);
            case KeyEvent.KEYCODE_F8: return tilde(19, modifier);
            case KeyEvent.KEYCODE_F9: return tilde(20, modifier);
            case KeyEvent.KEYCODE_F10: return tilde(21, modifier);
            case KeyEvent.KEYCODE_F11: return tilde(23, modifier);
            case KeyEvent.KEYCODE_F12: return tilde(24, modifier);
            case KeyEvent.KEYCODE_INSERT: return tilde(2, modifier);
            case KeyEvent.KEYCODE_FORWARD_DEL: return tilde(3, modifier);
            case KeyEvent.KEYCODE_PAGE_UP: return tilde(5, modifier);
            case KeyEvent.KEYCODE_PAGE_DOWN: return tilde(6, modifier);
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return alt + "\r";
            case KeyEvent.KEYCODE_DEL: return alt + "\u007f";
            case KeyEvent.KEYCODE_ESCAPE: return "\033";
            case KeyEvent.KEYCODE_TAB: return (keyMode & KEYMOD_SHIFT) != 0 ? "\033[Z" : alt + "\t";
            default: return null;
        }
    }

    private static String cursor(char code, int modifier, boolean cursorApp) {
        if (modifier > 1) return "\033[1;" + modifier + code;
        return (cursorApp ? "\033O" : "\033[") + code;
    }

    private static String function(char code, int modifier) {
        return modifier > 1 ? "\033[1;" + modifier + code : "\033O" + code;
    }

    private static String tilde(int number, int modifier) {
        return modifier > 1 ? "\033[" + number + ";" + modifier + "~" : "\033[" + number + "~";
    }
}
