/*
 * Adapts MainActivity.openDownloadsFolder into a no-argument function that calls it each time.
 */
package com.evratra.rembrowse

internal class OpenDownloadsFolderReference(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openDownloadsFolder()
    }
}
