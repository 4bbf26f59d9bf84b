package com.evratra.rembrowse.model

/**
 * A remembered SSH server host key.
 *
 * `hostPort` is the `host:port` identity the record is keyed on; `keyType` is the
 * key's algorithm name; `keyBase64` is the key itself; `fingerprint` is the form
 * shown to the user.
 */
data class KnownHost(
    val hostPort: String,
    val keyType: String,
    val keyBase64: String,
    val fingerprint: String,
    val addedAtMillis: Long,
)
