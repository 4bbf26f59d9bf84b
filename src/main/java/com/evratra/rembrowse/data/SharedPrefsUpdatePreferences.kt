/*
 * Keeps the update-check settings in a private SharedPreferences file: each get reads the file and
 * each set writes it with apply, so nothing is cached in this object.
 */
package com.evratra.rembrowse.data

import android.content.Context

class SharedPrefsUpdatePreferences(context: Context) : UpdatePreferences {

    private val prefs = context.applicationContext
        .getSharedPreferences("rembrowse_updates", Context.MODE_PRIVATE)

    override var checkAutomatically: Boolean
        get() = prefs.getBoolean("check_automatically", true)
        set(value) {
            prefs.edit().putBoolean("check_automatically", value).apply()
        }

    /**
     * Null is stored as 0, and a stored 0 or less reads back as null.
     */
    override var lastCheckedMillis: Long?
        get() = prefs.getLong("last_checked_millis", 0L).takeIf { it > 0L }
        set(value) {
            prefs.edit().putLong("last_checked_millis", value ?: 0L).apply()
        }

    override var dismissedVersionCode: Int
        get() = prefs.getInt("dismissed_version_code", 0)
        set(value) {
            prefs.edit().putInt("dismissed_version_code", value).apply()
        }
}
