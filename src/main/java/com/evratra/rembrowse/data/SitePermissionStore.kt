package com.evratra.rembrowse.data

import com.evratra.rembrowse.model.SiteOrigins
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState

/**
 * Stores per-origin permission decisions plus denial and temporary-grant sets, and a flag for
 * stale denial cleanup.
 */
interface SitePermissionStore {
    fun clear(origin: String)

    fun decisions(origin: String): Map<SitePermissionKind, SitePermissionState>

    fun entries(): List<SitePermissionEntry>

    var staleDenialsCleared: Boolean

    var temporaryGrants: Set<String>

    var userDenials: Set<String>

    /**
     * Sets one kind's state for an origin (a null state removes it); clear removes all of that
     * origin's decisions.
     */
    fun set(origin: String, kind: SitePermissionKind, state: SitePermissionState?)
}

/**
 * Flattens the map into one entry per origin and kind, in map iteration order; an empty map
 * gives an empty list.
 */
internal fun MutableMap<String, MutableMap<SitePermissionKind, SitePermissionState>>.entriesOf(): List<SitePermissionEntry> =
    flatMap { (origin, byPermission) ->
        byPermission.map { (kind, state) ->
            SitePermissionEntry(origin, SiteOrigins.displayHost(origin), kind, state)
        }
    }

/**
 * Returns true only when the map changed; a null state removes the decision instead of storing
 * it.
 */
internal fun MutableMap<String, MutableMap<SitePermissionKind, SitePermissionState>>.applyDecision(
    origin: String,
    kind: SitePermissionKind,
    state: SitePermissionState?,
): Boolean {
    if (state != null) {
        // Setting the state already stored is a no-op and reports no change.
        if (this[origin]?.get(kind) == state) return false
        // Per-origin maps are created lazily and keep insertion order.
        getOrPut(origin) { LinkedHashMap() }[kind] = state
        return true
    }
    val perOrigin = this[origin]
    // Also covers an unknown origin, where perOrigin is null and is never touched below.
    perOrigin?.remove(kind) ?: return false
    // Drop the origin once its last decision is gone
    if (perOrigin.isEmpty()) {
        // Clearing an origin's only kind therefore returns true once, and a second clear
        // returns false.
        remove(origin)
    }
    return true
}
