/*
 * Keeps per-origin permission decisions in memory as a map from kind to state. The map is loaded
 * lazily from one JSON object in preferences and rewritten in full after each change. Reads and
 * writes of the map go through synchronized methods, and set and clear save only when the map
 * actually changed. Temporary grants, the stale-denials flag and user denials are not part of the
 * map. Their accessors read or write their own preference keys directly on each access, with no
 * caching or locking.
 */
package com.evratra.rembrowse.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState
import org.json.JSONObject

/** Persists decisions across launches through private app preferences. */
class SharedPrefsSitePermissionStore(
    private val prefs: SharedPreferences,
) : SitePermissionStore {
    /**
     * Opens the named private preferences file, while the primary constructor accepts any
     * SharedPreferences instance directly.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(
            "rembrowse_site_permissions",
            Context.MODE_PRIVATE,
        ),
    )

    /**
     * lazy defers parsing until the first synchronized method touches the map.
     */
    private val decisionsByOrigin by lazy { load() }

    private fun load(): MutableMap<String, MutableMap<SitePermissionKind, SitePermissionState>> {
        val decisionsByOrigin = mutableMapOf<String, MutableMap<SitePermissionKind, SitePermissionState>>()
        val raw = prefs.getString("decisions", null) ?: return decisionsByOrigin
        try {
            val root = JSONObject(raw)
            // Each top-level key is an origin whose value must be an object of kind names to state
            // names; origins with non-object values are skipped.
            for (origin in root.keys()) {
                val perOrigin = root.optJSONObject(origin) ?: continue
                val decisions = mutableMapOf<SitePermissionKind, SitePermissionState>()
                for (kindName in perOrigin.keys()) {
                    val kind = SitePermissionKind.entries.firstOrNull { it.name == kindName }
                    val state = SitePermissionState.entries.firstOrNull {
                        it.name == perOrigin.optString(kindName)
                    }
                    // Pairs whose kind or state name matches no enum entry are dropped silently,
                    // so {"X":"Y"} with no kind X adds nothing.
                    if (kind != null && state != null) decisions[kind] = state
                }
                // Origins left with no valid decisions are not added, so decisions() returns an
                // empty map for them.
                if (decisions.isNotEmpty()) decisionsByOrigin[origin] = decisions
            }
        } catch (error: Exception) {
            // If parsing fails partway, origins already added before the failure stay in the
            // returned map.
            Log.w("SitePermissionStore", "Ignoring unreadable site permissions", error)
        }
        return decisionsByOrigin
    }

    @Synchronized
    override fun decisions(origin: String): Map<SitePermissionKind, SitePermissionState> =
        decisionsByOrigin[origin]?.toMap().orEmpty()

    @Synchronized
    override fun entries(): List<SitePermissionEntry> = decisionsByOrigin.entriesOf()

    @Synchronized
    override fun set(origin: String, kind: SitePermissionKind, state: SitePermissionState?) {
        // Saving happens only when applyDecision reports that it changed the map.
        if (!decisionsByOrigin.applyDecision(origin, kind, state)) return
        save()
    }

    @Synchronized
    override fun clear(origin: String) {
        // Clearing an origin with no recorded decisions skips the save.
        if (decisionsByOrigin.remove(origin) != null) save()
    }

    override var temporaryGrants: Set<String>
        get() = prefs.getStringSet(KEY_TEMPORARY_GRANTS, null)?.toSet().orEmpty()
        set(value) {
            prefs.edit().putStringSet(KEY_TEMPORARY_GRANTS, value.toSet()).apply()
        }

    override var staleDenialsCleared: Boolean
        get() = prefs.getBoolean(KEY_STALE_DENIALS_CLEARED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_STALE_DENIALS_CLEARED, value).apply()
        }

    override var userDenials: Set<String>
        get() = prefs.getStringSet(KEY_USER_DENIALS, null)?.toSet().orEmpty()
        set(value) {
            prefs.edit().putStringSet(KEY_USER_DENIALS, value.toSet()).apply()
        }

    private fun save() {
        val root = JSONObject()
        for ((origin, decisions) in decisionsByOrigin) {
            val perOrigin = JSONObject()
            for ((kind, state) in decisions) perOrigin.put(kind.name, state.name)
            root.put(origin, perOrigin)
        }
        // save is called only from synchronized methods, so the map cannot change while it is
        // being serialized.
        prefs.edit().putString("decisions", root.toString()).apply()
    }

    private companion object {
        const val KEY_TEMPORARY_GRANTS = "temporary_grants"
        const val KEY_STALE_DENIALS_CLEARED = "stale_denials_cleared"
        const val KEY_USER_DENIALS = "user_denials"
    }
}
