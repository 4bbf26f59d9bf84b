/*
 * Holds a private key alongside its public form and fingerprint.
 */
package com.evratra.rembrowse.terminal

data class SshKeyMaterial(
    val privateKeyPem: String,
    val publicKey: String,
    val fingerprint: String,
)
