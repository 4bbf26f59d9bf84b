package com.evratra.rembrowse.terminal

/** Everything needed to open one SSH shell session. */
data class TerminalConnectSpec(
    val label: String,
    val hostname: String,
    val port: Int,
    val username: String,
    val credentials: SshCredentials,
    /** Persist a password the user entered. */
    val savePassword: ((password: String) -> Unit)? = null,
)
