package com.evratra.rembrowse.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Groups four Compose colors: container, border, icon and openDot.
 */
data class PinnedShelfColors(
    val container: Color,
    val border: Color,
    val icon: Color,
    val openDot: Color
)
