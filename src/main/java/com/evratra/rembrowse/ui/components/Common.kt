/*
 * Shared Compose building blocks for the app's chrome: icon buttons with tooltips, hairline
 * dividers, site badges, a dialog shell, cards, dropdown menus, layout-mode glyphs and a
 * secondary-click hook. Most of them read colors and shapes from MaterialTheme at composition, so
 * they follow the active theme, and several draw the same 1 dp outlineVariant border. RemDialog
 * builds its close control from RemIconButton. SiteIcon reads the file-private
 * LocalSiteIconsEnabled switch to decide whether a favicon is fetched at all. contextMenuTrigger
 * wraps onSecondaryClick so that a long-lived pointer handler still calls the caller's latest
 * lambda.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.PopupProperties

import coil.compose.AsyncImage

import com.evratra.rembrowse.R
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.model.TerminalUrls
import com.evratra.rembrowse.ui.theme.RemDimens
import com.evratra.rembrowse.util.UrlResolver

/**
 * Rem primitives — small, repeated UI patterns.
 */

/** Tooltip + accessibility label + click target, optionally painted as "selected". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    tint: Color = Color.Unspecified,
    size: Dp = RemDimens.controlSize,
    iconSize: Dp = RemDimens.iconSize,
    /** True to draw an outline around the button. */
    bordered: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // Cases are tried in order, so with enabled = true, selected = true and no tint the icon gets
    // onSurface, and with selected = false it falls through to onSurfaceVariant.
    val iconTint = when {
        // A disabled button always uses the 38% onSurface tint, even when tint is given.
        !enabled -> colors.onSurface.copy(alpha = .38f)
        // An explicit tint takes priority over the selected tint.
        tint != Color.Unspecified -> tint
        selected -> colors.onSurface
        else -> colors.onSurfaceVariant
    }
    // The caller's modifier goes on this outer Box, so padding or alignment from the caller wraps
    // both the tooltip anchor and the button.
    Box(modifier) {
        // The tooltip text is the same contentDescription used as the icon's accessibility label,
        // so the two never differ, and focusable = false keeps the tooltip from taking focus away
        // from the button.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { PlainTooltip { Text(contentDescription) } },
            state = rememberTooltipState(),
            focusable = false,
        ) {
            // Order matters: the minimum interactive size comes first so a small size still gets
            // the Material touch target, and clip comes before background and clickable so both
            // the highlight and the ripple follow the rounded shape.
            Box(
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(size)
                    .clip(MaterialTheme.shapes.medium)
                    .background(if (selected) colors.surfaceContainerHighest else Color.Transparent)
                    .then(
                        if (bordered) Modifier.border(
                            1.dp,
                            colors.outlineVariant,
                            MaterialTheme.shapes.medium,
                        ) else Modifier,
                    )
                    .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                    .semantics { if (selected) this.selected = true },
                contentAlignment = Alignment.Center,
            ) {
                // iconSize is independent of size, and the Box centers the icon, so a 24 dp icon
                // in a larger box leaves an even margin around it.
                Icon(icon, contentDescription, Modifier.size(iconSize), tint = iconTint)
            }
        }
    }
}

/**
 * Vertical hairline divider.
 */
@Composable
fun VerticalHairline(modifier: Modifier = Modifier) {
    // Width is pinned to 1 dp, and the height is whatever the parent allows, so it is meant for a
    // Row or another container with a bounded height.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(1.dp)
            .background(MaterialTheme.colorScheme.outlineVariant),
    )
}

/** Short horizontal hairline divider for the rail. */
@Composable
fun RailDivider(modifier: Modifier = Modifier) {
    // Padding comes before background, so the 6 dp above and below stays transparent, and
    // heightIn(1.dp, 1.dp) fixes the painted line at exactly 1 dp inside a 13 dp tall slot.
    Box(
        modifier = modifier
            .padding(vertical = 6.dp)
            .width(24.dp)
            .heightIn(1.dp, 1.dp)
            .background(MaterialTheme.colorScheme.outlineVariant),
    )
}

/**
 * Per-site icon switch. On by default. When false, every SiteIcon
 * renders its monogram letter without loading a favicon.
 */
private val LocalSiteIconsEnabled = staticCompositionLocalOf { true }

/**
 * Compact site badge: a favicon when available and a monogram
 * fallback otherwise.
 */
@Composable
fun SiteIcon(
    url: String,
    title: String,
    modifier: Modifier = Modifier,
    size: Dp = RemDimens.iconSize,
    isNewTabPage: Boolean = false,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Branch order decides priority: built-in urls first, then the new-tab mark, then the favicon
    // and monogram path.
    when {
        // Settings is matched by a case-insensitive prefix. These urls always get a built-in icon,
        // even when isNewTabPage is true.
        url.startsWith("rem://settings", ignoreCase = true) || TerminalUrls.isTerminalUrl(url) -> {
            // A url that passes both checks gets the Terminal icon, because the terminal test is
            // made again here.
            Icon(
                if (TerminalUrls.isTerminalUrl(url)) Icons.Outlined.Terminal else Icons.Outlined.Settings,
                contentDescription = null,
                modifier = modifier.size(size),
                tint = tint,
            )
        }
        isNewTabPage -> {
            // Image takes no tint, so the new-tab mark keeps its own drawable colors whatever tint
            // is passed.
            Image(
                painterResource(R.drawable.rembrowse_mark),
                contentDescription = null,
                modifier = modifier.size(size),
            )
        }
        else -> {
            // When the local is false, faviconUrl stays null, AsyncImage is never composed, and
            // only the monogram shows.
            val iconEnabled = LocalSiteIconsEnabled.current
            // Keyed on the url so a new url resolves a new favicon.
            val faviconUrl = if (iconEnabled) remember(url) { UrlResolver.faviconUrl(url) } else null
            // Keyed on faviconUrl, so a new url starts again at false and shows the monogram until
            // its own favicon loads.
            var iconLoaded by remember(faviconUrl) { mutableStateOf(false) }

            Box(modifier.size(size), contentAlignment = Alignment.Center) {
                // Monogram is shown until the favicon has loaded.
                if (!iconLoaded) {
                    // Not remembered, so the monogram is computed again on each recomposition from
                    // the current url and title.
                    val monogram = UrlResolver.monogram(url, title)
                    Text(
                        text = monogram,
                        color = tint,
                        maxLines = 1,
                        style = if (size >= 28.dp) MaterialTheme.typography.titleLarge else MaterialTheme.typography.labelLarge,
                    )
                }
                // The image sits after the Text in the same Box, so while it loads it is drawn
                // over the monogram; once loaded, the monogram leaves composition.
                if (faviconUrl != null) {
                    // onSuccess hides the monogram; onError reveals it again.
                    AsyncImage(
                        model = faviconUrl,
                        contentDescription = null,
                        modifier = Modifier.size(size).clip(RoundedCornerShape(4.dp)),
                        onSuccess = { iconLoaded = true },
                        onError = { iconLoaded = false },
                    )
                }
            }
        }
    }
}

/** A modal dialog drawn on an outlined surface. */
@Composable
fun RemDialog(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 560.dp,
    maxHeight: Dp = 640.dp,
    testTag: String? = null,
    headerActions: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        TouchpadAsMouseInDialog()
        // Padding comes first, so the 16 dp margin lies outside the Surface: in a 400 dp wide
        // window the dialog is 368 dp wide, and in a 1000 dp window it stops at maxWidth, 560 dp.
        Surface(
            modifier = modifier
                .padding(16.dp)
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column {
                // Header: title, optional actions and a close button.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title all leftover width, which pushes headerActions
                    // and the close button to the end of the row.
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    headerActions()
                    // Close calls the same onDismiss that the Dialog gets for outside taps and
                    // back, so each dismissal path reaches one handler.
                    RemIconButton(Icons.Outlined.Close, "Close", onDismiss)
                }
                content()
            }
        }
    }
}

/** Rounded, outlined surface for a list of rows. */
@Composable
fun ListCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

// Pure style for dropdown menus, with a hairline border.
// `modifier` forwards into the inner DropdownMenu so callers can still
// nudge it.
@Composable
fun RemDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 4.dp),
    properties: PopupProperties = PopupProperties(focusable = true),
    content: @Composable ColumnScope.() -> Unit,
) {
    val theme = MaterialTheme
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier.widthIn(min = 220.dp),
        offset = offset,
        properties = properties,
        shape = theme.shapes.medium,
        containerColor = theme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, theme.colorScheme.outlineVariant),
        content = content,
    )
}

/**
 * Draws the glyph for a layout mode.
 */
@Composable
fun LayoutGlyph(mode: LayoutMode, color: Color, modifier: Modifier = Modifier, split: Float = 0.5f) {
    Canvas(modifier.size(RemDimens.iconSize)) {
        val stroke = 1.5.dp.toPx()
        val insetX = 1.5.dp.toPx()
        val inset = 3.5.dp.toPx()
        // Side insets are 1.5 dp and top and bottom insets are 3.5 dp, so the frame is wider than
        // tall: a 24 dp canvas gives a 21 by 17 dp outline.
        val frame = Size(size.width - insetX - insetX, size.height - inset - inset)
        drawRoundRect(
            color = color,
            topLeft = Offset(insetX, inset),
            size = frame,
            cornerRadius = CornerRadius(3.dp.toPx()),
            style = Stroke(stroke),
        )
        // The same split fraction places both dividers; with split 0.5 on that 21 dp frame, x =
        // 1.5 + 10.5 = 12 dp, the center.
        val x = insetX + frame.width * split
        val y = inset + frame.height * split
        // Only a value of exactly 2 draws a divider, so a mode with one column or one row shows
        // only the frame on that axis.
        if (mode.columns == 2) {
            drawLine(color, Offset(x, inset), Offset(x, size.height - inset), stroke)
        }
        if (mode.rows == 2) {
            // For SPLIT_1_2 the horizontal line starts at the vertical divider, so only the right
            // pane is split; every other two-row mode gets a line across the full frame.
            drawLine(color, Offset(if (mode == LayoutMode.SPLIT_1_2) x else insetX, y), Offset(size.width - insetX, y), stroke)
        }
    }
}

/** Calls [onClick] when the secondary pointer button is pressed. */
fun Modifier.onSecondaryClick(onClick: () -> Unit): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        // The loop runs until the modifier leaves composition, which cancels the pointer scope.
        while (true) {
            val event = awaitPointerEvent()
            // Only Press events with the secondary button down fire, and the event is not
            // consumed, so other pointer handlers on the same node still receive it.
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                onClick()
            }
        }
    }
}

/**
 * rememberUpdatedState returns the same State object across recompositions, so remember(onClick)
 * keeps one trigger lambda while that lambda always calls the latest onClick, which works around
 * the fixed Unit key in onSecondaryClick.
 */
@Composable
fun Modifier.contextMenuTrigger(onClick: () -> Unit): Modifier {
    val onClick = rememberUpdatedState(onClick)
    val trigger = remember(onClick) { { onClick.value() } }
    return onSecondaryClick(trigger)
}

/** Small keyboard-shortcut hint. */
@Composable
fun ShortcutHint(text: String, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    // maxLines = 1 keeps a long hint on a single line instead of wrapping beside its menu item.
    Text(
        text,
        modifier,
        style = MaterialTheme.typography.labelMedium,
        color = color,
        maxLines = 1,
    )
}
