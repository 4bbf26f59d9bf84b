/*
 * Lets callers send raw bytes, resize the terminal in cells and pixels, and close.
 */
package com.evratra.rembrowse.terminal

/** An interactive SSH shell session. */
interface SshShell {

    fun write(data: ByteArray)

    fun resize(columns: Int, rows: Int, widthPx: Int, heightPx: Int)

    fun close()
}
