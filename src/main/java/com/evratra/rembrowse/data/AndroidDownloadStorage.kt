package com.evratra.rembrowse.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.evratra.rembrowse.util.DownloadFileNames
import java.io.File
import java.io.IOException

/**
 * Picks the right storage mechanism for the device it runs on:
 *  - **Android 10+ (API 29+):** MediaStore.Downloads — saves to the shared
 *    Downloads folder.
 *  - **Older:** RemBrowse's own Download/ folder.
 */
class AndroidDownloadStorage(context: Context) : DownloadStorage {
    // Application context: a DownloadStorage may outlive any one Activity.
    internal val appContext: Context = context.applicationContext

    /**
     * Fixed at construction, since the API level can't change while the process runs.
     */
    private val usesMediaStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    override val isSharedFolder: Boolean get() = usesMediaStore

    override val locationLabel: String
        get() = if (usesMediaStore) {
            "The Downloads folder on this device"
        } else {
            "RemBrowse's own Download folder on this device"
        }

    override fun create(fileName: String, mimeType: String): DownloadTarget =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            createInMediaStore(fileName, mimeType)
        } else {
            createInAppFolder(fileName)
        }

    override fun exists(contentUri: String): Boolean = runCatching {
        // Opening the Uri tells whether something is still there; any failure
        // counts as gone.
        val contentResolver = appContext.contentResolver
        val uri = Uri.parse(contentUri)
        // use {} closes the descriptor at once; a null descriptor counts as not there.
        contentResolver.openAssetFileDescriptor(uri, "r")?.use {}?.let { true } ?: false
    }.getOrDefault(false)

    private fun createInMediaStore(fileName: String, mimeType: String): DownloadTarget {
        val contentResolver = appContext.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeTypeFor(fileName, mimeType))
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // IS_PENDING keeps the row hidden from other apps until commit clears it.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Couldn't create a file in Downloads")

        // Read the name back: the stored name may differ from the requested one.
        val actualName = displayNameOf(uri) ?: fileName
        return MediaStoreDownloadTarget(
            fileName = actualName,
            resolver = contentResolver,
            uri = uri,
        )
    }

    private fun createInAppFolder(fileName: String): DownloadTarget {
        // Falls back to internal storage when getExternalFilesDir returns null.
        val downloadDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(appContext.filesDir, Environment.DIRECTORY_DOWNLOADS)
        // An existing folder is reused; otherwise it must be created, or the download fails with
        // IOException.
        if (!downloadDir.isDirectory && !downloadDir.mkdirs()) {
            throw IOException("Couldn't create the download folder")
        }
        // Asks DownloadFileNames for a name that the exists check reports as free in this folder.
        val freeName = DownloadFileNames.unique(fileName) { File(downloadDir, it).exists() }
        return AppFolderDownloadTarget(
            file = File(downloadDir, freeName),
            storage = this,
        )
    }

    /**
     * A failed query or an empty cursor yields null, and the caller keeps the requested name.
     */
    private fun displayNameOf(uri: Uri): String? = runCatching {
        appContext.contentResolver
            .query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull()

    companion object {
        /**
         * Best-effort MIME type from the file's extension. When the extension is missing or
         * unknown, the [known] type is used if there is one, else the generic fallback.
         */
        fun mimeTypeFor(fileName: String, known: String = ""): String {
            val fallback = known.ifBlank { "application/octet-stream" }
            val extension = DownloadFileNames.extensionOf(fileName)
            // Without an extension there is nothing to look up, so the fallback is used.
            if (extension.isEmpty()) return fallback
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: fallback
        }
    }
}
