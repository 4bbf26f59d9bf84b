package com.evratra.rembrowse.data

import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * A download in the app's own folder; committing it hands out a FileProvider
 * uri for [file].
 */
internal class AppFolderDownloadTarget(
    private val file: File,
    private val storage: AndroidDownloadStorage,
) : DownloadTarget {
    override val fileName: String get() = file.name

    override fun openOutput(): OutputStream = file.outputStream()

    /**
     * The authority is the package name plus ".downloads"; getUriForFile throws if no FileProvider
     * is declared with that authority.
     */
    override fun commit(): String =
        FileProvider.getUriForFile(
            storage.appContext,
            "${storage.appContext.packageName}.downloads",
            file,
        ).toString()

    override fun discard() {
        file.delete()
    }
}
