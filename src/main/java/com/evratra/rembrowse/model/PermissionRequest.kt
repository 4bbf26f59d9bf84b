package com.evratra.rembrowse.model

/**
 * Value-only description of a site permission request, as shown by the permission prompt.
 */
data class PermissionRequest(
    val id: String,
    val tabId: String,
    val origin: String,
    val displayHost: String,
    val kinds: Set<SitePermissionKind>,
    val embeddedHost: String?,
    val offersAllowOnce: Boolean,
)
