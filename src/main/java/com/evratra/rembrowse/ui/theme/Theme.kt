/*
 * Builds the app's Material 3 theme from a dark/light flag and an AccentColor. AccentColor.tones
 * maps each accent to an AccentTones set. remColorScheme places those tones into the accent-driven
 * roles (primary, tertiary, their containers, inversePrimary, surfaceTint) and fills every other
 * role with fixed neutral and error colors. RemBrowseTheme hands that scheme, with this file's
 * fixed typography and corner scale, to MaterialTheme. No state is kept between calls: the scheme
 * is rebuilt from the arguments each time RemBrowseTheme runs.
 */
package com.evratra.rembrowse.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evratra.rembrowse.model.AccentColor

// Typography, shapes and the color-scheme builder.

// Default M3 typography with larger, tighter display styles and semi-bold titles.
private val RemTypography: Typography = Typography().let { t ->
    t.copy(
        displayLarge = t.displayLarge.copy(fontSize = 96.sp, fontWeight = FontWeight.Medium, letterSpacing = (-2).sp, lineHeight = 104.sp),
        displayMedium = t.displayMedium.copy(fontSize = 64.sp, fontWeight = FontWeight.Medium, letterSpacing = (-1).sp, lineHeight = 72.sp),
        titleLarge = t.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = t.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        titleSmall = t.titleSmall.copy(fontWeight = FontWeight.SemiBold),
    )
}

// Corner-radius scale from extraSmall to extraLarge.
private val RemShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

// Each AccentColor's palette (light/dark variants + container tones). The
// role→token mapping lives once in remColorScheme; only the accent values vary here.
fun AccentColor.tones(): AccentTones = when (this) {
    // This `when` is used as an expression with no else branch, so it must cover every AccentColor
    // value, and adding a value fails to compile until it gets a branch here. For MAROON the
    // swatch repeats darkContainer, while the other accents use a separate swatch value.
    AccentColor.MAROON -> AccentTones(
        darkPrimary = Color(0xFFD9A3B3), darkContainer = Color(0xFF6C2038),
        darkOnContainer = Color(0xFFFFE9EE), lightPrimary = Color(0xFF8A2846),
        lightContainer = Color(0xFFF6DCE3), lightOnContainer = Color(0xFF4A1526),
        swatch = Color(0xFF6C2038),
    )
    // Each branch fills the same seven fields. remColorScheme never reads swatch, so changing a
    // swatch only affects whatever else reads it and leaves both color schemes unchanged.
    AccentColor.ROSE -> AccentTones(
        darkPrimary = Color(0xFFF0A8BE), darkContainer = Color(0xFF8C3D58),
        darkOnContainer = Color(0xFFFFE7EE), lightPrimary = Color(0xFFA63A5E),
        lightContainer = Color(0xFFFBDDE6), lightOnContainer = Color(0xFF4D1629),
        swatch = Color(0xFFAD7587),
    )
    AccentColor.PURPLE -> AccentTones(
        darkPrimary = Color(0xFFC9B6F2), darkContainer = Color(0xFF4B3A78),
        darkOnContainer = Color(0xFFEFE7FF), lightPrimary = Color(0xFF5B45A0),
        lightContainer = Color(0xFFE7DFFB), lightOnContainer = Color(0xFF26174F),
        swatch = Color(0xFF6A5596),
    )
    // darkPrimary and lightPrimary are each used in both modes: darkPrimary is primary in dark
    // mode and inversePrimary in light mode, and lightPrimary the reverse. Editing one therefore
    // changes both schemes.
    AccentColor.BLUE -> AccentTones(
        darkPrimary = Color(0xFFA9C7F5), darkContainer = Color(0xFF2C4C7E),
        darkOnContainer = Color(0xFFE1ECFF), lightPrimary = Color(0xFF2F5AA8),
        lightContainer = Color(0xFFDCE8FB), lightOnContainer = Color(0xFF10284F),
        swatch = Color(0xFF4A6FA5),
    )
    AccentColor.TEAL -> AccentTones(
        darkPrimary = Color(0xFF8FD3CB), darkContainer = Color(0xFF1F5B55),
        darkOnContainer = Color(0xFFD9F5F1), lightPrimary = Color(0xFF17695F),
        lightContainer = Color(0xFFD5F0EC), lightOnContainer = Color(0xFF06302B),
        swatch = Color(0xFF3F7F7A),
    )
    // The last branch; the `when` yields its AccentTones directly as the function result.
    AccentColor.GREEN -> AccentTones(
        darkPrimary = Color(0xFFA5D6A9), darkContainer = Color(0xFF2E6238),
        darkOnContainer = Color(0xFFE0F5E2), lightPrimary = Color(0xFF2B6B37),
        lightContainer = Color(0xFFDBF1DE), lightOnContainer = Color(0xFF0E3015),
        swatch = Color(0xFF4F8F5A),
    )
}

// Populate every M3 role.
fun remColorScheme(dark: Boolean, accent: AccentColor): ColorScheme {
    // The tones are looked up once, and each branch below reads only the fields it needs from the
    // same AccentTones.
    val t = accent.tones()
    // Any role not passed below keeps the default that darkColorScheme or lightColorScheme
    // supplies.
    return if (dark) {
        // Dark roles: primary, tertiary and surfaceTint all take darkPrimary, so one tone drives
        // all three. onPrimary, onSecondary and onTertiary reuse the background color. surface
        // equals surfaceContainer, surfaceDim equals surfaceContainerLowest, and surfaceBright,
        // surfaceVariant and secondaryContainer equal surfaceContainerHighest, so changing one of
        // these without the others changes the container ladder.
        darkColorScheme(
            primary = t.darkPrimary, onPrimary = Color(0xFF14161B), primaryContainer = t.darkContainer,
            onPrimaryContainer = t.darkOnContainer, inversePrimary = t.lightPrimary,
            secondary = Color(0xFFC6CAD3), onSecondary = Color(0xFF14161B),
            secondaryContainer = Color(0xFF2D323D),
            onSecondaryContainer = Color(0xFFF2F3F5), tertiary = t.darkPrimary, onTertiary = Color(0xFF14161B),
            tertiaryContainer = t.darkContainer, onTertiaryContainer = t.darkOnContainer,
            background = Color(0xFF14161B), onBackground = Color(0xFFF2F3F5),
            surface = Color(0xFF1C1F26), onSurface = Color(0xFFF2F3F5),
            surfaceVariant = Color(0xFF2D323D),
            onSurfaceVariant = Color(0xFFA7ADB8), surfaceContainerLowest = Color(0xFF0F1115),
            surfaceContainerLow = Color(0xFF181B21),
            surfaceContainer = Color(0xFF1C1F26),
            surfaceContainerHigh = Color(0xFF242832),
            surfaceContainerHighest = Color(0xFF2D323D),
            surfaceBright = Color(0xFF2D323D), surfaceDim = Color(0xFF0F1115),
            outline = Color(0xFF7B8291), outlineVariant = Color(0xFF2E323C),
            inverseSurface = Color(0xFFF2F3F5), inverseOnSurface = Color(0xFF17181C), scrim = Color(0xFF000000),
            surfaceTint = t.darkPrimary, error = Color(0xFFFF8A8A), onError = Color(0xFF4A0A0A),
            errorContainer = Color(0xFF7A1F1F), onErrorContainer = Color(0xFFFFE1E1),
        )
    } else {
        // Light roles: primary, tertiary and surfaceTint take lightPrimary, and the tertiary
        // container pair uses lightContainer and lightOnContainer. surface, surfaceContainerLowest
        // and surfaceBright share one color, background matches surfaceContainer, and surfaceDim
        // matches surfaceVariant and surfaceContainerHighest. inverseSurface reuses the dark
        // scheme's surface color and inverseOnSurface reuses the dark scheme's onSurface color.
        lightColorScheme(
            primary = t.lightPrimary, onPrimary = Color(0xFFFFFFFF), primaryContainer = t.darkContainer,
            onPrimaryContainer = t.darkOnContainer, inversePrimary = t.darkPrimary,
            secondary = Color(0xFF555962), onSecondary = Color(0xFFFFFFFF),
            secondaryContainer = Color(0xFFE3E1E3), onSecondaryContainer = Color(0xFF17181C),
            tertiary = t.lightPrimary, onTertiary = Color(0xFFFFFFFF), tertiaryContainer = t.lightContainer,
            onTertiaryContainer = t.lightOnContainer,
            background = Color(0xFFF4F2F3), onBackground = Color(0xFF17181C),
            surface = Color(0xFFFFFFFF), onSurface = Color(0xFF17181C),
            surfaceVariant = Color(0xFFE3E1E3), onSurfaceVariant = Color(0xFF555962),
            surfaceContainerLowest = Color(0xFFFFFFFF), surfaceContainerLow = Color(0xFFFAF9F9),
            surfaceContainer = Color(0xFFF4F2F3), surfaceContainerHigh = Color(0xFFECEAEB),
            surfaceContainerHighest = Color(0xFFE3E1E3),
            surfaceBright = Color(0xFFFFFFFF), surfaceDim = Color(0xFFE3E1E3),
            outline = Color(0xFF747985), outlineVariant = Color(0xFFE0DEE0),
            inverseSurface = Color(0xFF1C1F26), inverseOnSurface = Color(0xFFF2F3F5),
            scrim = Color(0xFF000000), surfaceTint = t.lightPrimary,
            error = Color(0xFFB3261E), onError = Color(0xFFFFFFFF),
            errorContainer = Color(0xFFF9DEDC), onErrorContainer = Color(0xFF410E0B),
        )
    }
}

/**
 * With no arguments, a caller gets the dark scheme with the MAROON accent.
 */
@Composable
fun RemBrowseTheme(
    dark: Boolean = true,
    accent: AccentColor = AccentColor.MAROON,
    content: @Composable () -> Unit,
) {
    // remColorScheme is called again on every recomposition with no caching. RemShapes and
    // RemTypography are top-level vals, so they are created once and shared.
    MaterialTheme(
        colorScheme = remColorScheme(dark, accent),
        shapes = RemShapes,
        typography = RemTypography,
        content = content,
    )
}
