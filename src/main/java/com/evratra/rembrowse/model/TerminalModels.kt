package com.evratra.rembrowse.model

/**
 * `user@hostname` (plus `:port` when non-default) — the connect-target string.
 * Bracketing: an IPv6 hostname (one containing `:`) is bracketed as `[::1]` so
 * it isn't ambiguous with a non-default `:port` suffix.
 */
fun sshAddress(username: String, hostname: String, port: Int): String {
    val host = if (hostname.contains(':')) "[$hostname]" else hostname
    // A blank username drops the `@`, leaving just the host.
    val userPart = if (username.isBlank()) "" else "$username@"
    // Port 22 is omitted: ("me", "::1", 2222) gives "me@[::1]:2222", while port 22 gives
    // "me@[::1]".
    return if (port == 22) "$userPart$host" else "$userPart$host:$port"
}
