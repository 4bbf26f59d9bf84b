package com.evratra.rembrowse.model

/** What a terminal connects to. */
sealed interface TerminalTarget {
    /** A saved SSH host, by its stable id. */
    data class SavedHost(val hostId: String) : TerminalTarget

    /** A raw `user@hostname[:port]` address, not a saved host. */
    data class Address(val username: String, val hostname: String, val port: Int) : TerminalTarget {
        /**
         * Formats exactly as SshHost.address, including IPv6 bracketing and dropping port 22.
         */
        val display: String get() = sshAddress(username, hostname, port)
    }

    /** No target picked yet. */
    data object Picker : TerminalTarget
}
