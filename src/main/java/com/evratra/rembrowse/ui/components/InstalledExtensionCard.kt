/*
 * Draws one row of a lazy list of installed extensions, taking the extension at the given index
 * from the list passed at construction. The row shows the name, the version and an optional
 * description, followed by an open button, an enable switch and a remove button. None of these
 * actions is carried out here. Open and enable requests go to the two callbacks, and remove only
 * writes the extension into the shared pendingRemoval state. The actual removal is left to
 * whatever observes that state.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evratra.rembrowse.model.InstalledExtension

internal class InstalledExtensionCard(
  private val items: List<com.evratra.rembrowse.model.InstalledExtension>,
  private val onOpenAction: ((com.evratra.rembrowse.model.InstalledExtension) -> Unit),
  private val colors: ColorScheme,
  private val onSetEnabled: ((com.evratra.rembrowse.model.InstalledExtension, Boolean) -> Unit),
  private val pendingRemoval: MutableState<InstalledExtension?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must be within items, because an out-of-range index throws from the list lookup.
    val ext = items[index]
    ListCard {
      Row(
        modifier = Modifier.padding(
          start = 16.dp,
          top = 8.dp,
          end = 4.dp,
          bottom = 8.dp,
        ),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A weight of 1f gives the text column whatever width the fixed-size controls leave, so
        // long names are cut with an ellipsis instead of pushing the buttons out of the row.
        Column(modifier = Modifier.weight(1f)) {
          Text(
            text = ext.name,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          Text(
            text = "Version ${ext.version}",
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
          )
          // An empty or whitespace-only description is skipped entirely, so the row shows only the
          // name and version lines.
          if (ext.description.isNotBlank()) {
            Text(
              text = ext.description,
              style = MaterialTheme.typography.bodySmall,
              color = colors.onSurfaceVariant,
              maxLines = 2,
              overflow = TextOverflow.Ellipsis,
              modifier = Modifier.padding(top = 2.dp),
            )
          }
        }
        Spacer(Modifier.width(8.dp))
        // The open button appears only when the extension both has a browser action and is
        // enabled.
        if (ext.hasBrowserAction && ext.enabled) {
          RemIconButton(
            icon = Icons.AutoMirrored.Outlined.OpenInNew,
            contentDescription = "Open ${ext.name}",
            onClick = { onOpenAction(ext) },
          )
        }
        // The switch is controlled: it shows ext.enabled and only reports the requested value to
        // onSetEnabled. It stays in its old position until an updated extension arrives in items.
        Switch(
          checked = ext.enabled,
          onCheckedChange = { enabled -> onSetEnabled(ext, enabled) },
          modifier = Modifier.semantics {
            // The label names the action a tap would perform, so an enabled extension reads as
            // Disable and a disabled one as Enable.
            this.contentDescription = if (ext.enabled) {
              "Disable ${ext.name}"
            } else {
              "Enable ${ext.name}"
            }
          },
          colors = SwitchDefaults.colors(
            checkedThumbColor = colors.onPrimaryContainer,
            checkedTrackColor = colors.primaryContainer,
            checkedBorderColor = colors.primaryContainer,
          ),
        )
        // Remove goes through a confirmation dialog.
        RemIconButton(
          icon = Icons.Outlined.DeleteOutline,
          contentDescription = "Remove ${ext.name}",
          onClick = { pendingRemoval.value = ext },
        )
      }
    }
  }
}
