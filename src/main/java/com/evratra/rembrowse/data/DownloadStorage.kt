package com.evratra.rembrowse.data

import java.io.IOException

/**
 * Creates download targets by file name; exists checks whether a saved download is still there.
 */
interface DownloadStorage {
    @Throws(IOException::class)
    fun create(fileName: String, mimeType: String): DownloadTarget

    fun exists(contentUri: String): Boolean

    val locationLabel: String

    val isSharedFolder: Boolean
}
