package com.evratra.rembrowse.data

interface UpdatePreferences {
    var checkAutomatically: Boolean

    var dismissedVersionCode: Int

    /**
     * Nullable so that a missing value can be held as null.
     */
    var lastCheckedMillis: Long?
}
