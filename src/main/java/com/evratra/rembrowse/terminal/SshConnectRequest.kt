/*
 * Holds everything needed to open a session: the target, login details and the initial terminal
 * size.
 */
package com.evratra.rembrowse.terminal

data class SshConnectRequest(
    val hostname: String,
    val port: Int,
    val username: String,
    val credentials: SshCredentials,
    val columns: Int,
    val rows: Int,
    val widthPx: Int,
    val heightPx: Int,
)
