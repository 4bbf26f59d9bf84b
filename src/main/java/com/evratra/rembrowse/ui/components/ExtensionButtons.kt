/*
 * Renders an installed extension's icon, a small colored badge and its row in a dropdown menu.
 * ExtensionMenuItem builds on the other pieces: its leading slot is ExtensionIcon, fed from the
 * extension's icon bitmap. Its trailing slot shows the badge text through ShortcutHint, not
 * ExtensionBadge.
 */
package com.evratra.rembrowse.ui.components

import android.graphics.Bitmap
import androidx.annotation.ColorInt
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evratra.rembrowse.model.InstalledExtension
import com.evratra.rembrowse.ui.theme.RemDimens

/**
 * Shows the bitmap when one is given and otherwise a generic outlined extension icon; tint only
 * affects that fallback icon.
 */
@Composable
fun ExtensionIcon(
    bitmap: Bitmap?,
    modifier: Modifier = Modifier,
    size: Dp = RemDimens.iconSize,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    if (bitmap != null) {
        // Keyed on the bitmap, so the conversion is reused across recompositions and redone only
        // when a different Bitmap object is passed.
        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
        Image(
            bitmap = imageBitmap,
            contentDescription = null,
            modifier = modifier.size(size),
            filterQuality = FilterQuality.High,
        )
    } else {
        Icon(
            imageVector = Icons.Outlined.Extension,
            contentDescription = null,
            modifier = modifier.size(size),
            tint = tint,
        )
    }
}

/**
 * Draws a rounded pill holding at most four characters, with colors taken from ARGB ints or from
 * the theme.
 */
@Composable
fun ExtensionBadge(
    text: String,
    @ColorInt backgroundColor: Int?,
    @ColorInt textColor: Int?,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // A fully transparent color (alpha 0) is treated like null and falls back to the theme primary
    // color.
    val resolvedBackground =
        backgroundColor
            ?.let(::Color)
            ?.takeIf { it.alpha > 0f }
            ?: scheme.primary
    // An explicit text color always wins. With no background given, onPrimary pairs with the
    // primary fallback. Otherwise the contrast comes from the resolved background's luminance: a
    // white background (luminance 1.0 > 0.4) gives black text. A transparent but non-null
    // background resolves to primary, yet its text is still picked by luminance rather than
    // onPrimary.
    val resolvedText =
        textColor?.let(::Color)
            ?: if (backgroundColor == null) {
                scheme.onPrimary
            } else if (resolvedBackground.luminance() > 0.4f) {
                Color.Black
            } else {
                Color.White
            }

    // Modifier order matters: the border ring sits outside a 1dp gap, then the minimum 13dp size
    // applies, then the clip and fill, and the horizontal padding comes last around the text.
    Box(
        modifier =
            modifier
                .border(1.5.dp, scheme.background, RoundedCornerShape(7.dp))
                .padding(1.dp)
                .heightIn(min = 13.dp)
                .widthIn(min = 13.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(resolvedBackground)
                .padding(horizontal = 3.dp)
                .testTag("extension_badge"),
        contentAlignment = Alignment.Center,
    ) {
        // Text longer than four characters is cut, so "12345" shows as "1234".
        Text(
            text = text.take(4),
            color = resolvedText,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 11.sp,
            maxLines = 1,
        )
    }
}

@Composable
fun ExtensionMenuItem(
    extension: InstalledExtension,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    DropdownMenuItem(
        text = {
            Text(
                text = extension.name,
                modifier = Modifier.widthIn(max = 220.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        onClick = onClick,
        modifier = modifier.testTag("menu_extension_${extension.id}"),
        leadingIcon = { ExtensionIcon(bitmap = extension.icon) },
        trailingIcon = {
            val badgeText = extension.badgeText
            if (!badgeText.isNullOrBlank()) ShortcutHint(badgeText)
        },
    )
}
