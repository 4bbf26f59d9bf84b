package com.evratra.rembrowse.model

import android.graphics.Bitmap

/**
 * An installed extension, with its optional browser-action badge and icon.
 */
data class InstalledExtension(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val enabled: Boolean,
    val hasBrowserAction: Boolean,
    val badgeText: String?,
    val icon: Bitmap?,
    val badgeBackgroundColor: Int?,
    val badgeTextColor: Int?,
)
