package com.evratra.rembrowse.model

import com.evratra.rembrowse.util.UrlResolver

import java.io.InputStream

/** Binary HTTP download waiting to be started. */
class DownloadRequest(
    val tabId: String?,
    val url: String,
    val fileName: String,
    val mimeType: String,
    val contentLength: Long,
    /** When true, the download starts without asking for confirmation. */
    val skipConfirmation: Boolean,
    val body: InputStream,
) {
    /**
     * Recomputed on every read; empty when [url] is not a web URL.
     */
    val sourceHost: String
        get() = if (UrlResolver.isWebUrl(url)) UrlResolver.extractDisplayHost(url) else ""
}
