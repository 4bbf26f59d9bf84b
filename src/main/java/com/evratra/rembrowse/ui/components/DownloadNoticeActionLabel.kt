/*
 * Picks the notice's action label, "Open" when the download can be opened, otherwise "Show".
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DownloadNoticeActionLabel(
    private val canOpen: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (canOpen) "Open" else "Show")
    }
}
