package com.evratra.rembrowse.terminal

/**
 * Outcome of a host-key verification. [changed] flags a known host presenting a
 * different key than the previously trusted one.
 */
data class HostKeyCheck(
    val hostname: String,
    val port: Int,
    val keyType: String,
    val keyBase64: String,
    val fingerprint: String,
    val changed: Boolean,
    val previousFingerprint: String?,
)
