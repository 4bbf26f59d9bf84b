package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Scrolls the requester's item into view when it is selected.
 */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun bringSelectedIntoView(selected: Boolean, bringIntoView: BringIntoViewRequester) {
    // Unselected items do nothing; otherwise this suspends until the request finishes.
    if (selected) bringIntoView.bringIntoView()
}
