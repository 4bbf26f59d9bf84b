/*
 * Runs one SSH-backed terminal tab. connect builds a request sized from the emulator and hands the
 * handshake to a background thread. The connector's output, close and prompt callbacks are
 * re-posted to the main thread, and each is dropped unless the attempt number it captured still
 * equals attempt. A Prompts object blocks the background thread on a one-slot queue until
 * answerHostKey or answerPassword fills it from the main thread. Bytes the emulator emits flow
 * back to the shell through write, and status and title are published as StateFlows.
 */
package com.evratra.rembrowse.terminal

import android.util.Log
import com.termux.terminal.TerminalEmulator
import com.termux.terminal.TerminalOutput
import com.termux.terminal.TerminalSessionClient
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns one terminal tab: its emulator, the shell behind it, and the state the UI observes. Emulator
 * calls are made on the main thread and shell callbacks are re-posted there. The SSH handshake runs
 * through [runInBackground], so prompts can be answered from the main thread while it waits.
 */
class TerminalConnection(
    val tabId: String,
    private val connector: SshConnector,
    private val hostKeys: HostKeyStore,
    private val postToMain: (Runnable) -> Unit,
    private val runInBackground: (Runnable) -> Unit,
) : TerminalOutput() {

    /**
     * Bound to a single attempt number, so its prompts, answers and password saves do nothing once
     * connect, fail or disconnect has bumped attempt.
     */
    private inner class Prompts(
        private val forAttempt: Int,
        private val spec: TerminalConnectSpec,
    ) : SshPrompts {

        @Throws(InterruptedException::class)
        override fun confirmHostKey(check: HostKeyCheck): Boolean =
            ask(TerminalStatus.ConfirmingHostKey(spec.label, check)) == true

        @Throws(InterruptedException::class)
        override fun askPassword(isRetry: Boolean, prompt: String?): String? {
            // The last argument is true only when the spec carries a savePassword callback, so the
            // dialog knows whether saving can be offered.
            val answer = ask(TerminalStatus.NeedsPassword(spec.label, isRetry, spec.savePassword != null))
            // ask has already turned a cancelled prompt into null, and any non-String answer also
            // comes back as null.
            return answer as? String
        }

        override fun passwordAccepted(password: String) {
            // The save runs only after the password is accepted, and only if answerPassword set
            // rememberPassword for this same attempt.
            val save = spec.savePassword ?: return
            postToMain(Runnable {
                if (forAttempt == attempt && rememberPassword) {
                    save(password)
                }
            })
        }

        /** Shows [statusWhileWaiting] and blocks the calling thread until it is answered or cancelled. */
        @Throws(InterruptedException::class)
        private fun ask(statusWhileWaiting: TerminalStatus): Any? {
            // Capacity one, so the first offer wins and later offers return false and are
            // discarded, such as disconnect's CANCELLED arriving after a real answer.
            val slot = ArrayBlockingQueue<Any>(1)
            postToMain(Runnable {
                // The attempt moved on before the prompt could be shown, so this answers at once
                // rather than leaving the background thread waiting.
                if (forAttempt != attempt) {
                    slot.offer(CANCELLED)
                    return@Runnable
                }
                pendingAnswer = slot
                _status.value = statusWhileWaiting
            })
            // An unanswered prompt gives up after ten minutes and is treated like a cancel.
            val answer = slot.poll(10, TimeUnit.MINUTES) ?: CANCELLED
            postToMain(Runnable {
                // The attempt check stops a late cleanup from clearing a newer attempt's slot or
                // status. Status returns to Connecting only for a real answer; on cancel it is
                // left to disconnect or the error path.
                if (forAttempt == attempt) {
                    pendingAnswer = null
                    if (answer !== CANCELLED) _status.value = TerminalStatus.Connecting(spec.label)
                }
            })
            return if (answer === CANCELLED) null else answer
        }
    }

    /** Supplies the emulator's cursor style and routes its log messages. */
    private val client = object : TerminalSessionClient {
        // Read on demand, so after setCursorStyle updates cursorStyle, emulator.setCursorStyle()
        // picks up the new value.
        override fun getTerminalCursorStyle(): Int = cursorStyle
        override fun logError(tag: String?, message: String?) { Log.e(tag, message.orEmpty()) }
        override fun logWarn(tag: String?, message: String?) { Log.w(tag, message.orEmpty()) }
        override fun onTerminalCursorStateChange(enabled: Boolean) = Unit
    }

    /**
     * Property initializers run in declaration order, so the theme is applied before the emulator
     * below is constructed.
     */
    init {
        TerminalTheme.ensureApplied()
    }

    /** The live emulator, resized through [resize]. */
    val emulator: TerminalEmulator = TerminalEmulator(
        this, 80, 24, 9, 18,
        5000, client,
    )

    private var shell: SshShell? = null
    /**
     * Attempt number. connect, fail and disconnect each increase it, and every posted callback
     * compares its captured value against it to drop stale work.
     */
    private var attempt = 0
    /**
     * Queue of the prompt currently on screen. It is set and cleared only on the main thread,
     * inside ask's posted runnables.
     */
    private var pendingAnswer: ArrayBlockingQueue<Any>? = null
    private var lastSpec: TerminalConnectSpec? = null
    private var rememberPassword = false
    /**
     * Last TerminalTheme.generation applied; applyTheme compares against it.
     */
    private var colorGeneration = TerminalTheme.generation
    private var cursorStyle = TerminalEmulator.TERMINAL_CURSOR_STYLE_BLOCK

    /** Whether the emulator has received any output from the shell. */
    var hasOutput: Boolean = false
        private set

    private val _status = MutableStateFlow<TerminalStatus>(TerminalStatus.Idle)
    val status: StateFlow<TerminalStatus> = _status.asStateFlow()

    private val _title = MutableStateFlow<String?>(null)
    /** The title the shell set through the window-title escape, or null when none is set. */
    val title: StateFlow<String?> = _title.asStateFlow()

    /** Fired on the main thread whenever the screen changes and the view must repaint. */
    private var onScreenChanged: (() -> Unit)? = null

    /**
     * Cell size in pixels, used to derive the pixel dimensions sent to the shell; starts at the 9
     * by 18 given to the emulator.
     */
    private var cellWidth = 9
    private var cellHeight = 18

    /** Sets the callback fired when the screen changes. */
    fun setOnScreenChanged(onScreenChanged: (() -> Unit)?) {
        this.onScreenChanged = onScreenChanged
    }

    /** Picks up a colour-scheme switch made after this connection was built. Main thread only. */
    fun applyTheme() {
        if (colorGeneration == TerminalTheme.generation) return
        colorGeneration = TerminalTheme.generation
        // Resetting the colour table makes the emulator pick up the newly applied scheme.
        emulator.mColors.reset()
        onScreenChanged?.invoke()
    }

    /** Applies the user's cursor-shape setting. Main thread only. */
    fun setCursorStyle(style: Int) {
        if (style == cursorStyle) return
        cursorStyle = style
        emulator.setCursorStyle()
        onScreenChanged?.invoke()
    }

    val isConnected: Boolean get() = _status.value is TerminalStatus.Connected

    /** Opens the connection described by [spec]. Main thread only. */
    fun connect(spec: TerminalConnectSpec) {
        // Invalidates any earlier attempt, cancels its pending prompt and closes its shell, but
        // leaves status alone because Connecting overwrites it next.
        disconnect(userInitiated = true)
        lastSpec = spec
        // disconnect already added one, so attempt rises by two here: from 2, disconnect makes it
        // 3 and thisAttempt becomes 4.
        val thisAttempt = ++attempt
        // Cleared so a remember choice from an earlier attempt cannot save this attempt's
        // password.
        rememberPassword = false
        _status.value = TerminalStatus.Connecting(spec.label)

        // Pixel size is cells times cell size; 80 by 24 cells at 9 by 18 gives 720 by 432.
        val request = SshConnectRequest(
            hostname = spec.hostname,
            port = spec.port,
            username = spec.username,
            credentials = spec.credentials,
            columns = emulator.mColumns,
            rows = emulator.mRows,
            widthPx = emulator.mColumns * cellWidth,
            heightPx = emulator.mRows * cellHeight,
        )
        val prompts = Prompts(thisAttempt, spec)

        runInBackground(Runnable {
            // Set by onClosed, which can fire before connect returns; the hand-off below checks it
            // so a dead shell is never published.
            val closed = AtomicBoolean(false)
            try {
                val shell = connector.connect(
                    request = request,
                    prompts = prompts,
                    hostKeys = hostKeys,
                    onOutput = { buffer, length ->
                        val data = buffer.copyOf(length)
                        postToMain(Runnable {
                            // Output from a superseded attempt is discarded instead of drawn.
                            if (thisAttempt != attempt) return@Runnable
                            hasOutput = true
                            emulator.append(data, data.size)
                            onScreenChanged?.invoke()
                        })
                    },
                    onClosed = { reason ->
                        closed.set(true)
                        postToMain(Runnable {
                            if (thisAttempt != attempt) return@Runnable
                            this.shell = null
                            _status.value = TerminalStatus.Disconnected(spec.label, reason)
                        })
                    },
                )
                // The shell is published on the main thread, so all reads and writes of this.shell
                // stay on one thread.
                postToMain(Runnable {
                    // Superseded while connecting: the new shell is closed and never stored.
                    if (thisAttempt != attempt) {
                        shell.close()
                    } else if (closed.get()) {
                        shell.close()
                    } else {
                        this.shell = shell
                        _status.value = TerminalStatus.Connected(spec.label)
                        // The screen may have been resized while the connection was being set up.
                        if (emulator.mColumns != request.columns || emulator.mRows != request.rows) {
                            shell.resize(
                                emulator.mColumns, emulator.mRows,
                                emulator.mColumns * cellWidth, emulator.mRows * cellHeight,
                            )
                        }
                    }
                })
            } catch (error: SshConnectException) {
                // A null exception message is passed through as the reason.
                postToMain(Runnable {
                    if (thisAttempt == attempt) {
                        _status.value = TerminalStatus.Disconnected(spec.label, error.message, failedToConnect = true)
                    }
                })
            } catch (error: RuntimeException) {
                // Other runtime failures get a generic message when they carry none; checked
                // exceptions other than SshConnectException are not caught here.
                postToMain(Runnable {
                    if (thisAttempt == attempt) {
                        _status.value = TerminalStatus.Disconnected(
                            spec.label, error.message ?: "The connection failed.", failedToConnect = true,
                        )
                    }
                })
            }
        })
    }

    /** Marks this tab as failed without connecting. Main thread only. */
    fun fail(label: String, message: String) {
        disconnect(userInitiated = true)
        lastSpec = null
        _status.value = TerminalStatus.Disconnected(label, message, failedToConnect = true)
    }

    /** Answers a pending trust prompt. Main thread only. */
    fun answerHostKey(accept: Boolean) {
        // Ignores answers unless a host-key prompt is showing, so a stale tap cannot feed a later
        // password prompt.
        if (_status.value !is TerminalStatus.ConfirmingHostKey) return
        pendingAnswer?.offer(accept)
    }

    /** Answers a pending password prompt. Main thread only. */
    fun answerPassword(password: String?, rememberPassword: Boolean) {
        if (_status.value !is TerminalStatus.NeedsPassword) return
        // Remembering is only possible when a password was actually given.
        this.rememberPassword = password != null && rememberPassword
        // A null password is sent as CANCELLED, which makes ask return null.
        pendingAnswer?.offer(password ?: CANCELLED)
    }

    /** Closes the connection; unless [userInitiated], a live status becomes Disconnected. Main thread only. */
    fun disconnect(userInitiated: Boolean = false) {
        // Bumping attempt makes every in-flight callback of the old connection a no-op.
        attempt += 1
        pendingAnswer?.offer(CANCELLED)
        pendingAnswer = null
        shell?.close()
        shell = null
        val current = _status.value
        // A user-initiated call leaves status for the caller to set.
        if (userInitiated) return
        // Idle and Disconnected are kept as they are, so a repeat disconnect does not replace an
        // error message.
        if (current is TerminalStatus.Idle || current is TerminalStatus.Disconnected) return
        _status.value = TerminalStatus.Disconnected(labelOf(current), null)
    }

    /** Sends keystrokes to the shell. Main thread only. */
    fun sendInput(bytes: ByteArray) {
        // Keystrokes are dropped while no shell is live.
        shell?.write(bytes)
    }

    fun sendInput(text: String) {
        // Goes through TerminalOutput's write path, which ends in the write override below and so
        // reaches the shell.
        write(text)
    }

    /** Resizes the terminal; the shell is told nothing when it has not started yet. Main thread only. */
    fun resize(columns: Int, rows: Int, cellWidth: Int, cellHeight: Int) {
        // Returns without a repaint when neither the grid nor the cell size changed.
        if (columns == emulator.mColumns && rows == emulator.mRows &&
            cellWidth == this.cellWidth && cellHeight == this.cellHeight
        ) return
        this.cellWidth = cellWidth
        this.cellHeight = cellHeight
        emulator.resize(columns, rows, cellWidth, cellHeight)
        // Shell arguments are columns, rows, then pixel width and height, each cells times cell
        // size.
        shell?.resize(columns, rows, cellWidth * columns, cellHeight * rows)
        onScreenChanged?.invoke()
    }

    // TerminalOutput: bytes the emulator sends back go to the shell.

    override fun write(data: ByteArray, offset: Int, count: Int) {
        // Only the requested slice is copied and forwarded.
        shell?.write(data.copyOfRange(offset, offset + count))
    }

    override fun titleChanged(oldTitle: String?, newTitle: String?) {
        // A blank title is published as null.
        _title.value = newTitle?.takeIf { it.isNotBlank() }
    }

    override fun onColorsChanged() {
        onScreenChanged?.invoke()
    }

    /**
     * Clipboard requests and the bell from the emulator are ignored.
     */
    override fun onCopyTextToClipboard(text: String?) = Unit

    override fun onBell() = Unit

    companion object {
        /** Sentinel that tells a waiting [Prompts] the dialog was dismissed rather than given an answer. */
        private val CANCELLED = Any()

        /** Label of the tab a status belongs to. */
        fun labelOf(status: TerminalStatus): String = when (status) {
            // Idle belongs to no connection, so its label is empty.
            TerminalStatus.Idle -> ""
            is TerminalStatus.Connecting -> status.label
            is TerminalStatus.ConfirmingHostKey -> status.label
            is TerminalStatus.NeedsPassword -> status.label
            is TerminalStatus.Connected -> status.label
            is TerminalStatus.Disconnected -> status.label
        }
    }
}
