package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.ui.theme.RemDimens

@Composable
private fun TabCountButton(count: Int, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val typo = MaterialTheme.typography
    val shape = MaterialTheme.shapes.medium
    // The spoken label keeps the real count even when the badge caps it, so 150 tabs reads as "150
    // open tabs" while showing "99"; exactly one tab uses the singular.
    val a11y = if (count == 1) "1 open tab. Show tabs" else "$count open tabs. Show tabs"
    val iconColor = cs.onSurfaceVariant
    // Clip comes before clickable so the press ripple follows the rounded shape.
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(RemDimens.controlSize)
            .clip(shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = a11y }
            .testTag("tab_switcher_button"),
        contentAlignment = Alignment.Center
    ) {
        // The outline uses the same color as the count inside it.
        Box(
            modifier = Modifier
                .size(22.dp)
                .border(1.5.dp, iconColor, MaterialTheme.shapes.extraSmall),
            contentAlignment = Alignment.Center
        ) {
            // The badge shows at most two digits.
            Text(
                text = if (count > 99) "99" else "$count",
                color = iconColor,
                style = typo.labelSmall
            )
        }
    }
}

@Composable
private fun SplitButton(isSplit: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val typo = MaterialTheme.typography
    val shape = MaterialTheme.shapes.medium
    // Active split swaps to primary container colors, matching the selected flag.
    val contentColor = if (isSplit) cs.onPrimaryContainer else cs.onSurface
    val containerColor = if (isSplit) cs.primaryContainer else cs.surface
    val border = if (isSplit) cs.primary else cs.outlineVariant
    // Clip comes before background, border and clickable so the fill and ripple stay inside the
    // shape; padding comes last so it sits inside the clickable area.
    Row(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .height(36.dp)
            .clip(shape)
            .background(containerColor)
            .border(1.dp, border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = "Split screen"
                // The label never changes, so the split state reaches accessibility services only
                // through this selected flag.
                selected = isSplit
            }
            .testTag("split_button")
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        LayoutGlyph(
            layout = LayoutMode.SPLIT_1X2,
            color = contentColor
        )
        Spacer(Modifier.width(8.dp))
        Text(text = "Split", color = contentColor, style = typo.labelLarge)
    }
}
