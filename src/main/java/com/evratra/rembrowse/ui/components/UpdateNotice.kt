/*
 * Shows a floating card telling the user that a newer RemBrowse version is available, with an
 * action button and a dismiss button. The caller owns all state: it passes the update, or null to
 * hide the card, and receives clicks through onUpdate and onDismiss. Test tags on the card and its
 * action let UI tests find them.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.data.AvailableUpdate

/**
 * Compact notice offering an available update. Renders nothing when [update]
 * is null.
 */
@Composable
fun UpdateNoticeBar(
    update: AvailableUpdate?,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no UI at all, so a null update leaves no empty surface or padding in
    // the layout.
    val available = update ?: return
    val colors = MaterialTheme.colorScheme
    // Padding comes before widthIn, so the 16dp margin sits outside the drawn card and the 520dp
    // cap limits only the card inside it.
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = colors.surfaceContainerHighest,
        contentColor = colors.onSurface,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, colors.outlineVariant),
        modifier = modifier
            .padding(16.dp)
            .widthIn(max = 520.dp)
            .testTag("update_notice"),
    ) {
        // A polite live region has accessibility services announce the message when the bar
        // appears, without cutting off current speech.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .semantics { liveRegion = LiveRegionMode.Polite }
                .padding(start = 16.dp, end = 4.dp),
        ) {
            // The icon is decorative, so screen readers read only the text.
            Icon(
                Icons.Outlined.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.primary,
            )
            Spacer(Modifier.width(12.dp))
            // A weight with fill = false lets the text shrink to make room for the buttons but
            // never stretch, so the buttons sit right after it; a long version name wraps to two
            // lines and is then cut off with an ellipsis.
            Text(
                "RemBrowse ${available.versionName} is available",
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(vertical = 12.dp),
            )
            Spacer(Modifier.width(8.dp))
            TextButton(
                onClick = onUpdate,
                modifier = Modifier.testTag("update_notice_action"),
            ) {
                Text("Update now")
            }
            // This button only calls onDismiss; the bar hides only when the caller then passes a
            // null update.
            RemIconButton(
                Icons.Outlined.Close,
                "Not now",
                onDismiss,
                iconSize = 18.dp,
            )
        }
    }
}
