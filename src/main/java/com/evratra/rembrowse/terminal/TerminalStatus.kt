package com.evratra.rembrowse.terminal

/**
 * Observable state of a terminal session.
 *
 * [label] is a display name for the session.
 */
sealed interface TerminalStatus {
    /**
     * The only state that carries no label.
     */
    data object Idle : TerminalStatus

    data class Connecting(val label: String) : TerminalStatus

    data class Connected(val label: String) : TerminalStatus

    data class ConfirmingHostKey(
        val label: String,
        val check: HostKeyCheck,
    ) : TerminalStatus

    data class NeedsPassword(
        val label: String,
        val retry: Boolean,
        val canRemember: Boolean,
    ) : TerminalStatus

    /**
     * failedToConnect defaults to false, so only callers that pass true mark this as a failure to
     * connect.
     */
    data class Disconnected(
        val label: String,
        val reason: String?,
        val failedToConnect: Boolean = false,
    ) : TerminalStatus
}
