/*
 * Stores two boolean flags about the default blocker in a private SharedPreferences file. Each
 * getter reads straight from prefs with false as the default, and each setter writes through with
 * apply, so the object caches nothing.
 */
package com.evratra.rembrowse.data

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsDefaultExtensionStore(
    private val prefs: SharedPreferences
) : DefaultExtensionStore {
    constructor(context: Context) : this(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    )

    override var defaultBlockerProvisioned: Boolean
        get() = prefs.getBoolean(KEY_DEFAULT_BLOCKER_PROVISIONED, false)
        set(value) = prefs.edit().putBoolean(KEY_DEFAULT_BLOCKER_PROVISIONED, value).apply()

    override var blockerMovedToUblock: Boolean
        get() = prefs.getBoolean(KEY_BLOCKER_MOVED_TO_UBLOCK, false)
        set(value) = prefs.edit().putBoolean(KEY_BLOCKER_MOVED_TO_UBLOCK, value).apply()

    private companion object {
        // Changing these strings orphans flags that were stored earlier, and both flags then read
        // as false.
        private const val PREFS_NAME = "rembrowse_defaults_v1"
        private const val KEY_DEFAULT_BLOCKER_PROVISIONED = "default_blocker_provisioned"
        private const val KEY_BLOCKER_MOVED_TO_UBLOCK = "blocker_moved_to_ublock"
    }
}
