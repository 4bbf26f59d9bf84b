/*
 * Shows the site permission decisions passed in, one block per origin, each kind on its own row
 * with Allow and Block chips and a forget button. A refresh is requested when the section enters
 * composition. Nothing is changed locally: every change goes out through the actions object, so
 * the screen only changes when the caller passes a new list.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.SitePermissionState

/**
 * Settings → Site permissions: the stored decisions, grouped by site. Each can be switched
 * between Allow and Block or forgotten, and a site's decisions can be cleared at once.
 */
@Composable
internal fun SitePermissionsSection(permissions: List<SitePermissionEntry>, actions: SitePermissionActions) {
    val colors = MaterialTheme.colorScheme
    // The decisions are kept by the engine; they are read again whenever the section opens.
    LaunchedEffect(Unit) { actions.onRefresh() }
    // An empty list shows only the hint and returns; the refresh above has already been launched
    // by then.
    if (permissions.isEmpty()) {
        Text(
            "No site has a stored permission. Your answers to permission prompts appear here.",
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.testTag("site_permissions_empty"),
        )
        return
    }
    // groupBy keeps origins in first-seen order and each group's entries in input order. The
    // header shows only the first entry's displayHost.
    permissions.groupBy { it.origin }.forEach { (origin, entries) ->
        val host = entries.first().displayHost
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(host, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // Clear all resets by origin rather than by host, so it covers every entry in this
            // group.
            TextButton(
                onClick = { actions.onReset(origin) },
                modifier = Modifier.testTag("site_permissions_clear_$host"),
            ) { Text("Clear all") }
        }
        entries.forEach { entry ->
            val label = sitePermissionLabel(entry.kind, entry.embeddedHost)
            // For example, host example.com and kind CAMERA give
            // site_permission_example.com_camera. The chip and forget tags extend this value.
            val tag = "site_permission_${host}_${entry.kind.name.lowercase()}"
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                // One chip per SitePermissionState value, selected when it equals the entry's
                // state. Any value other than ALLOW is labelled Block.
                SitePermissionState.values().forEach { state ->
                    FilterChip(
                        selected = entry.state == state,
                        onClick = { actions.onSet(entry, state) },
                        label = { Text(if (state == SitePermissionState.ALLOW) "Allow" else "Block") },
                        modifier = Modifier.testTag("${tag}_${state.name.lowercase()}"),
                    )
                }
                // Forgetting a decision makes the site ask again.
                RemIconButton(
                    Icons.Outlined.Close,
                    "Forget $label for $host",
                    { actions.onSet(entry, null) },
                    Modifier.testTag("${tag}_forget"),
                )
            }
        }
        // A divider follows every origin group, including the last one.
        HorizontalDivider(color = colors.outlineVariant)
    }
}
