package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.model.SitePermissionEntry

import kotlin.comparisons.compareBy

/** Stable ordering for site permissions: host, origin, embedded origin, then kind. */
private val sitePermissionOrder = compareBy<SitePermissionEntry>(
    { it.displayHost },
    { it.origin },
    { it.embeddedOrigin.orEmpty() },
    { it.kind },
)
