/*
 * Records a visited page; displayTitle falls back to the URL when the title is blank.
 */
package com.evratra.rembrowse.model

data class HistoryEntry(
    val url: String,
    val title: String,
    val visitedAtMillis: Long
) {
    val displayTitle: String
        get() = if (title.isBlank()) url else title
}
