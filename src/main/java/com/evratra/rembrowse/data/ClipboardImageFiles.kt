package com.evratra.rembrowse.data

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Saves clipboard images in the app cache and shares them through the FileProvider. */
class ClipboardImageFiles(context: Context) {

    private val appContext = context.applicationContext

    private val dir = File(appContext.cacheDir, "clipboard")

    /**
     * Writes [image] only if [wanted] still returns true under this lock; returns null otherwise.
     */
    @Synchronized
    fun save(image: ClipboardImage, name: String, wanted: () -> Boolean = { true }): Uri? {
        // wanted is checked while holding the lock, so a caller can skip an image a newer save has
        // superseded.
        if (!wanted()) return null
        // Only the newest image is kept.
        dir.mkdirs()
        // URIs handed out for earlier files stop opening once those files are deleted.
        dir.listFiles()?.forEach { it.delete() }
        // The timestamp gives every save a fresh URI, even when the name repeats.
        val file = File(dir, "$name-${System.currentTimeMillis()}.${image.extension}")
        file.writeBytes(image.bytes)
        return FileProvider.getUriForFile(appContext, "${appContext.packageName}.downloads", file)
    }

    fun putOnClipboard(uri: Uri, label: String): Boolean {
        // Returns false when the clipboard service is unavailable.
        val clipboard = appContext.getSystemService(ClipboardManager::class.java) ?: return false
        clipboard.setPrimaryClip(ClipData.newUri(appContext.contentResolver, label, uri))
        return true
    }

    companion object
}
