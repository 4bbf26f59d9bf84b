package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label reads Open when the download can be opened, otherwise Show.
 */
private class DownloadNoticeActionLabel(
    private val canOpen: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        Text(if (canOpen) "Open" else "Show")
    }
}
