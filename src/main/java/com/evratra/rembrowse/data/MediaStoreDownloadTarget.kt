/*
 * Wraps a MediaStore Downloads row that was inserted as pending: openOutput writes into it, then
 * commit publishes it or discard deletes it.
 */
package com.evratra.rembrowse.data

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException
import java.io.OutputStream

/**
 * A pending MediaStore row; committing it clears IS_PENDING.
 */
internal class MediaStoreDownloadTarget(
    override val fileName: String,
    private val resolver: ContentResolver,
    private val uri: Uri,
) : DownloadTarget {
    override fun openOutput(): OutputStream =
        resolver.openOutputStream(uri) ?: throw IOException("Couldn't open the file for writing")

    override fun commit(): String {
        val publish = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
        // The update count isn't checked, so the uri is returned even if the row is gone.
        resolver.update(uri, publish, null, null)
        return uri.toString()
    }

    override fun discard() {
        // Removes the pending row; failures are ignored.
        runCatching { resolver.delete(uri, null, null) }
    }
}
