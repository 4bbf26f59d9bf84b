package com.evratra.rembrowse.model

/** A saved SSH host. */
data class SshHost(
    val id: String,
    val label: String,
    val hostname: String,
    val port: Int = 22,
    val username: String,
    val auth: SshAuthMethod = SshAuthMethod.PASSWORD,
    /** Id of the stored key used for this host, if any. */
    val keyId: String? = null,
    /** Whether a password is saved for this host. */
    val hasSavedPassword: Boolean = false,
) {
    /** `user@hostname` (plus `:port` when non-default) — the connect target string. */
    val address: String
        get() = sshAddress(username, hostname, port)

    /** Human display name: the label, falling back to [address]. */
    val displayName: String
        get() = label.ifBlank { address }
}
