/*
 * Adapts MainActivity.openDownloadedFile into a function over DownloadItem and returns the
 * activity's Boolean result unchanged.
 */
package com.evratra.rembrowse

import com.evratra.rembrowse.model.DownloadItem

internal class OpenDownloadedFileReference(private val activity: MainActivity) : (DownloadItem) -> Boolean {
    override fun invoke(item: DownloadItem): Boolean = activity.openDownloadedFile(item)
}
