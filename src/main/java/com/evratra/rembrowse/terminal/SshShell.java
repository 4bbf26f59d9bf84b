/*
 * Lets callers send raw bytes, resize the terminal in cells and pixels, and close.
 */
package com.evratra.rembrowse.terminal;

/** An interactive SSH shell session. */
public interface SshShell {

  void write(byte[] data);

  void resize(int columns, int rows, int widthPx, int heightPx);

  void close();
}
