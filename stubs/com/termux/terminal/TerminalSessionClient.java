/*
 * Stand-in for Termux's com.termux.terminal.TerminalSessionClient, trimmed to the four members the
 * app implements.
 */
package com.termux.terminal;

public interface TerminalSessionClient {

    /** One of the TerminalEmulator.TERMINAL_CURSOR_STYLE_* values, or null for the default. */
    Integer getTerminalCursorStyle();

    void logError(String tag, String message);

    void logWarn(String tag, String message);

    void onTerminalCursorStateChange(boolean state);
}
