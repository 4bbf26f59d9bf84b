package com.evratra.rembrowse.model

/**
 * A thin projection of an AMO add-on listing.
 */
data class AmoAddon(
    val id: String,
    val slug: String,
    val name: String,
    val summary: String,
    val iconUrl: String?,
    val author: String,
    val rating: Double,
    val weeklyDownloads: Long,
    val version: String,
    val xpiUrl: String,
)
