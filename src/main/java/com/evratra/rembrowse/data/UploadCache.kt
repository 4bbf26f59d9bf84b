package com.evratra.rembrowse.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import com.evratra.rembrowse.util.DownloadFileNames
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Copies files the person picked into the cache, so the page can upload them.
 *
 * Each pick lands in its own folder under [root]; [clearPrevious] drops the copies of
 * earlier picks.
 */
class UploadCache(
    private val context: Context,
    private val root: File = File(context.cacheDir, "uploads"),
    private val worker: Executor = Executors.newSingleThreadExecutor(),
    private val deliver: (Runnable) -> Unit = Handler(Looper.getMainLooper())::post,
) {

    /** Drops pick-copies left behind by an earlier pick. */
    fun clearPrevious() {
        // Runs on the same worker as the copies. With the default single-thread executor, a clear
        // queued before a copy finishes before that copy starts.
        worker.execute {
            root.deleteRecursively()
        }
    }

    /** Copies the picked files, then hands over only the copies that worked. */
    fun copyInBackground(uris: List<Uri>, onCopied: (List<File>) -> Unit) {
        worker.execute {
            val files = copy(uris)
            // The result is handed over through deliver, which by default posts to the main
            // thread, so onCopied never runs on the worker.
            deliver { onCopied(files) }
        }
    }

    /** One broken pick doesn't take the others with it. */
    fun copy(uris: List<Uri>): List<File> = uris.mapNotNull { uri ->
        runCatching { copyOne(uri) }
            .onFailure { e -> Log.w(TAG, "Couldn't read a picked file", e) }
            .getOrNull()
    }

    /** Copies one pick; on any failure its folder is removed again. */
    private fun copyOne(uri: Uri): File {
        // Its own folder, so two files that pick the same name never meet.
        val folder = File(root, UUID.randomUUID().toString())
        folder.mkdirs()
        // Name order: the provider's display name, then the last path segment, then "file".
        val name = displayName(uri) ?: uri.lastPathSegment ?: "file"
        val target = File(folder, DownloadFileNames.sanitize(name))
        try {
            // Both streams are closed, whether the copy works or not.
            context.contentResolver.openInputStream(uri)
                ?.use { input -> target.outputStream().use { input.copyTo(it) } }
                ?: error("No content for $uri")
        } catch (failure: Throwable) {
            // Removing the whole folder also drops a partly written target. The rethrow lets
            // copy() log it and skip just this pick.
            folder.deleteRecursively()
            throw failure
        }
        return target
    }

    /**
     * The person's name for the file, as the content provider reports it; null when it is
     * missing, blank or can't be read.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex gives -1 when the provider lacks the column, and moveToFirst is
                // false on an empty cursor; both give null.
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
    }.getOrNull()?.takeIf { it.isNotBlank() }

    companion object {
        private const val TAG = "UploadCache"

        /**
         * Keeps only accept values the picker can represent as a MIME type; with none left,
         * every type is allowed.
         */
        fun pickerMimeTypes(acceptedMimeTypes: List<String>?): List<String> {
            return acceptedMimeTypes.orEmpty()
                .mapNotNull { mime ->
                    val trimmed = mime.trim().lowercase()
                    trimmed.takeIf {
                        it.contains('/') &&
                            !it.startsWith('/') &&
                            !it.endsWith("/")
                    }
                }
                .distinct()
                .ifEmpty { listOf("*/*") }
        }
    }
}
