/*
 * Login by password, which may be absent, or by a PEM private key.
 */
package com.evratra.rembrowse.terminal

sealed interface SshCredentials {
    data class Password(val saved: String?) : SshCredentials
    data class Key(val privateKeyPem: String) : SshCredentials
}
