/*
 * Stand-in for Termux's com.termux.terminal.TerminalOutput (terminal-emulator library, not served
 * here): where a TerminalEmulator sends its replies and reports title changes and the bell.
 * Only the members the app uses.
 */
package com.termux.terminal;

import java.nio.charset.StandardCharsets;

public abstract class TerminalOutput {

    /** Sends [data] as UTF-8 to the program on the other end. */
    public final void write(String data) {
        if (data == null) return;
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        write(bytes, 0, bytes.length);
    }

    public abstract void write(byte[] data, int offset, int count);

    public abstract void titleChanged(String oldTitle, String newTitle);

    public abstract void onCopyTextToClipboard(String text);

    public abstract void onBell();

    public abstract void onColorsChanged();
}
