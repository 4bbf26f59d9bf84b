package com.evratra.rembrowse.data

/**
 * A parsed update manifest. [apks] maps an ABI (`arm64-v8a`, …) to its file +
 * integrity data.
 */
data class UpdateManifest(
    val versionName: String,
    val versionCode: Int,
    val apks: Map<String, UpdateApk>,
    /** Base URL the APK [UpdateApk.file] names resolve against; `null` means the caller's
     *  base URL is used. */
    val filesBaseUrl: String? = null,
)
