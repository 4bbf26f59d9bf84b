package com.evratra.rembrowse.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Per-accent-color tones for the dark and light color schemes, plus `swatch`,
 * a single representative color for the accent.
 */
data class AccentTones(
    val darkPrimary: Color,
    val darkContainer: Color,
    val darkOnContainer: Color,
    val lightPrimary: Color,
    val lightContainer: Color,
    val lightOnContainer: Color,
    val swatch: Color,
)
