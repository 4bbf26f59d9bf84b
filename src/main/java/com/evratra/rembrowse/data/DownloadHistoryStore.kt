package com.evratra.rembrowse.data

import com.evratra.rembrowse.model.DownloadItem

/**
 * Download history is read and written as a whole list, not per entry.
 */
interface DownloadHistoryStore {
    fun load(): List<DownloadItem>

    fun save(items: List<DownloadItem>)
}
