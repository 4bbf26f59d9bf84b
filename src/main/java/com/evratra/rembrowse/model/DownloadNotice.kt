/*
 * Identifies one download by id, name and status for a notice.
 */
package com.evratra.rembrowse.model

data class DownloadNotice(
    val itemId: String,
    val fileName: String,
    val status: DownloadStatus,
)
