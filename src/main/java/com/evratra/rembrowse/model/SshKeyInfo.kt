package com.evratra.rembrowse.model

/** A public-key summary of an SSH keypair. */
data class SshKeyInfo(
    val id: String,
    val name: String,
    val publicKey: String,
    val fingerprint: String,
    val createdAtMillis: Long,
) {
    /** Algorithm from the public key line, e.g. `ssh-ed25519` / `ssh-rsa`. */
    val type: String
        get() = publicKey.substringBefore(' ')
}
