/*
 * Holds download items, queued requests awaiting start, and an optional notice and message for the
 * screen.
 */
package com.evratra.rembrowse.model

/** Downloads history and active transfers. */
data class DownloadsUiState(
    val items: List<DownloadItem> = emptyList(),
    val pendingRequests: List<DownloadRequest> = emptyList(),
    val notice: DownloadNotice? = null,
    val message: String? = null,
) {
    /**
     * Head of the queue, or null when nothing is waiting.
     */
    val pendingRequest: DownloadRequest? get() = pendingRequests.firstOrNull()

    /**
     * True once any item has left the in-progress status.
     */
    val hasFinishedItems: Boolean get() = items.any { !it.isInProgress }
}
