package com.evratra.rembrowse.model

/** One stored site permission decision, optionally for an embedded origin. */
data class SitePermissionEntry(
    val origin: String,
    val displayHost: String,
    val kind: SitePermissionKind,
    val state: SitePermissionState,
    val embeddedOrigin: String? = null,
) {
    val embeddedHost: String? get() = embeddedOrigin?.let(SiteOrigins::displayHost)
}
