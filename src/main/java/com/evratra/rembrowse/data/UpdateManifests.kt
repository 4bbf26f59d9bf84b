package com.evratra.rembrowse.data

import org.json.JSONObject

object UpdateManifests {

    /**
     * Parses a manifest JSON body. Returns null for anything that isn't a complete, sane
     * manifest; malformed entries are dropped individually, so one bad ABI entry doesn't
     * invalidate the others.
     */
    fun parse(json: String): UpdateManifest? = runCatching {
        val root = JSONObject(json)
        val apksJson = root.getJSONObject("apks")
        val apks = apksJson.keys().asSequence().mapNotNull { abi ->
            val entry = apksJson.optJSONObject(abi) ?: return@mapNotNull null
            val file = entry.optString("file")
            // The file name is appended to the base URL — never accept path tricks.
            if (file.isBlank() || '/' in file) return@mapNotNull null
            // Lowercased before matching, so an uppercase digest is accepted and stored lowercase.
            val sha256 = entry.optString("sha256").lowercase()
            if (!sha256.matches(SHA256_HEX)) return@mapNotNull null
            // A missing, zero or negative size drops only this ABI entry.
            val size = entry.optLong("size", -1).takeIf { it > 0 } ?: return@mapNotNull null
            abi to UpdateApk(file = file, size = size, sha256 = sha256)
        }.toMap()
        val manifest = UpdateManifest(
            versionName = root.getString("versionName"),
            versionCode = root.getInt("versionCode"),
            apks = apks,
        )
        // A version code of 0 or less, or no valid APK entry, makes the whole manifest null.
        manifest.takeIf { it.versionCode > 0 && it.apks.isNotEmpty() }
    }.getOrNull()

    /**
     * The update to offer, or null if this install is already current or the manifest has no APK
     * for any of the device's [supportedAbis] (in preference order).
     */
    fun updateFor(
        manifest: UpdateManifest,
        installedVersionCode: Int,
        supportedAbis: List<String>,
        baseUrl: String,
    ): AvailableUpdate? {
        // An equal version code counts as already current.
        if (manifest.versionCode <= installedVersionCode) return null
        // The first ABI in the device's preference order that the manifest lists wins.
        val abi = supportedAbis.firstOrNull { it in manifest.apks } ?: return null
        val apk = manifest.apks.getValue(abi)
        return AvailableUpdate(
            versionName = manifest.versionName,
            versionCode = manifest.versionCode,
            abi = abi,
            url = "${(manifest.filesBaseUrl ?: baseUrl).trimEnd('/')}/${apk.file}",
            size = apk.size,
            sha256 = apk.sha256,
        )
    }

    private val SHA256_HEX = Regex("[0-9a-f]{64}")
}
