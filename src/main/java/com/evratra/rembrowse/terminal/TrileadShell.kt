/*
 * Wraps an open SSH session as an interactive shell. Construction starts a reader thread that
 * feeds stdout chunks into onOutput until end of stream or an I/O error. Writes and PTY resizes
 * are queued on the single writer thread, so they reach the session in call order. The closed flag
 * is shared by every path. finish runs only once: it stops the writer, closes the session and
 * connection on a separate thread, and reports the reason through onClosed.
 */
package com.evratra.rembrowse.terminal

import com.trilead.ssh2.Connection
import com.trilead.ssh2.Session
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [SshShell] backed by a `com.trilead.ssh2.Session`.
 *
 * A dedicated single-thread executor serializes all writes and resizes, while
 * a daemon reader thread blocks on `stdout.read()` and forwards raw bytes to
 * [onOutput].
 */
internal class TrileadShell(
    private val connection: Connection,
    private val session: Session,
    private val onOutput: (ByteArray, Int) -> Unit,
    private val onClosed: (reason: String?) -> Unit,
) : SshShell {
    private val writer =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ssh-writer").apply { isDaemon = true }
        }
    private val closed = AtomicBoolean(false)

    init {
        Thread({ readUntilClosed() }, "ssh-reader").apply {
            isDaemon = true
            start()
        }
    }

    private fun readUntilClosed() {
        val buffer = ByteArray(8_192)
        var reason: String? = null
        try {
            val stdout = session.stdout
            while (true) {
                val read = stdout.read(buffer)
                // A negative count means end of stream, so the loop exits with a null reason and a
                // normal remote exit reports no error.
                if (read < 0) break
                // The same buffer is reused on every read, so onOutput must consume these bytes
                // before returning.
                if (read > 0) onOutput(buffer, read)
            }
        } catch (e: IOException) {
            // An IOException that arrives after close was requested is expected and reports no
            // reason.
            if (!closed.get()) reason = e.message ?: "The connection was lost."
        } finally {
            finish(reason)
        }
    }

    override fun write(data: ByteArray) {
        if (closed.get()) return
        // The data can outlive the caller's buffer, so snapshot it.
        val copy = data.copyOf()
        // Absorbs the RejectedExecutionException that execute throws once a concurrent finish has
        // shut the writer down.
        runCatching {
            writer.execute {
                try {
                    session.stdin.apply {
                        write(copy)
                        flush()
                    }
                } catch (e: IOException) {
                    finish(e.message ?: "The connection was lost.")
                }
            }
        }
    }

    override fun resize(columns: Int, rows: Int, widthPx: Int, heightPx: Int) {
        if (closed.get()) return
        runCatching {
            writer.execute {
                // Resize failures are ignored and never close the shell.
                runCatching { session.resizePTY(columns, rows, widthPx, heightPx) }
            }
        }
    }

    override fun close() = finish(null)

    private fun finish(reason: String?) {
        // Whichever of close, end of stream or a write failure comes first is the only one that
        // reports, and later calls return here.
        if (!closed.compareAndSet(false, true)) return
        writer.shutdown()
        // Session and connection are closed off the caller's thread.
        Thread({
            runCatching { session.close() }
            runCatching { connection.close() }
        }, "ssh-close").apply {
            isDaemon = true
            start()
        }
        // This runs on the caller's thread, which may be the reader, the writer or the thread that
        // called close.
        onClosed(reason)
    }
}
