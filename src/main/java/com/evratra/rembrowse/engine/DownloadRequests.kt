package com.evratra.rembrowse.engine

import com.evratra.rembrowse.model.DownloadRequest
import com.evratra.rembrowse.util.DownloadFileNames
import java.io.InputStream

/**
 * If two keys differ only in case, the first entry wins. A null value stays null.
 */
private fun header(headers: Map<String, String?>, name: String): String? =
    headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.trim()

/** Turns a response we're passing along into a download, without making a decision about whether to keep it. */
fun downloadRequestFrom(
    source: String?,
    url: String,
    headers: Map<String, String?>,
    resumable: Boolean,
    body: InputStream,
    extensionForMime: (String) -> String?,
): DownloadRequest {
    // Example: "Text/HTML; charset=UTF-8" becomes "text/html"; a missing header gives "".
    val mimeType = header(headers, "Content-Type")?.substringBefore(';')?.trim()?.lowercase().orEmpty()
    val fileName = DownloadFileNames.resolve(
        url,
        header(headers, "Content-Disposition"),
        mimeType,
        extensionForMime,
    )

    // Header names match regardless of case; a missing, unparsable or non-positive length
    // becomes -1.
    val contentLength = header(headers, "Content-Length")?.toLongOrNull()?.takeIf { it > 0L } ?: -1L

    return DownloadRequest(
        source,
        url,
        fileName,
        mimeType,
        contentLength,
        resumable,
        body,
    )
}
