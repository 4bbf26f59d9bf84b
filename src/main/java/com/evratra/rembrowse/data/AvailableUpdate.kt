/*
 * Holds one offered build's version name and code, abi, url, size and sha256.
 */
package com.evratra.rembrowse.data

data class AvailableUpdate(
    val versionName: String,
    val versionCode: Int,
    val abi: String,
    val url: String,
    val size: Long,
    val sha256: String,
)
