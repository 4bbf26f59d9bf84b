/*
 * Declares host key lookup by host and port, plus storage once a HostKeyCheck is trusted.
 */
package com.evratra.rembrowse.terminal

/**
 * The known_hosts seam: looks up the key already trusted for a host and stores newly
 * trusted ones.
 */
interface HostKeyStore {

    fun knownKey(hostname: String, port: Int): Pair<String, String>?

    /** Persist the key described by [check]. */
    fun remember(check: HostKeyCheck)
}
