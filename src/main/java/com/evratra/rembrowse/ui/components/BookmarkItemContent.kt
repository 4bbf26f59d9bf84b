/*
 * Renders one bookmark row of a lazy list by index: site icon, title, display URL and a remove
 * button. The list, callbacks and colors are captured at construction, so each index passed in
 * must be in range for that captured list. Tapping the row hands the bookmark's URL to
 * onOpenBookmark and then calls onDismiss. The remove button sends the bookmark's id rather than
 * its URL.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evratra.rembrowse.model.BookmarkItem
import com.evratra.rembrowse.util.UrlResolver

internal class BookmarkItemContent(
    private val items: List<BookmarkItem>,
    private val onOpenBookmark: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onRemoveBookmark: (String) -> Unit,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, and the row reads every value it shows from this one
        // item.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(role = Role.Button) {
                    // On each tap the URL is handed on first and onDismiss runs second.
                    onOpenBookmark(item.url)
                    onDismiss()
                }
                .padding(start = 20.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SiteIcon(url = item.url, title = item.title)
            Spacer(Modifier.width(16.dp))
            // Weight 1 gives the text column all width left after the icon, spacer and button, so
            // a long title or URL is cut with an ellipsis instead of pushing the button off the
            // row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The URL is shown through UrlResolver.toDisplayUrl instead of raw, but the raw
                // URL is still what opening the row passes on.
                Text(
                    UrlResolver.toDisplayUrl(item.url),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The button has its own click handler, which takes the tap instead of the row, so
            // removing never opens the bookmark or calls onDismiss. The title in the description
            // tells rows apart for accessibility services.
            RemIconButton(
                icon = Icons.Outlined.DeleteOutline,
                contentDescription = "Remove ${item.title}",
                onClick = { onRemoveBookmark(item.id) },
            )
        }
    }
}
