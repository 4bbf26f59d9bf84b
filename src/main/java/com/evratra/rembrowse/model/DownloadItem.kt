/*
 * Immutable download snapshot that derives a progress fraction and display host on every read.
 */
package com.evratra.rembrowse.model

import com.evratra.rembrowse.util.UrlResolver

/** Snapshot of a tracked download. */
data class DownloadItem(
    val id: String,
    val fileName: String,
    val sourceUrl: String,
    val mimeType: String,
    val totalBytes: Long = -1L,
    val receivedBytes: Long = 0L,
    val status: DownloadStatus = DownloadStatus.IN_PROGRESS,
    val contentUri: String? = null,
    val startedAtMillis: Long = 0L,
) {
    val isInProgress: Boolean get() = status == DownloadStatus.IN_PROGRESS

    /**
     * A total of zero or less, like the default -1, gives null; 50 of 200 bytes gives 0.25, capped
     * at 1.
     */
    val progress: Float?
        get() = if (isInProgress && totalBytes > 0L) {
            (receivedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
        } else {
            null
        }

    /**
     * Non-web sources show an empty host.
     */
    val sourceHost: String
        get() = if (UrlResolver.isWebUrl(sourceUrl)) {
            UrlResolver.extractDisplayHost(sourceUrl)
        } else {
            ""
        }

    companion object
}
