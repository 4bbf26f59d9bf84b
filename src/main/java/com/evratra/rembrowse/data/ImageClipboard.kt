package com.evratra.rembrowse.data

/**
 * Copies the image at url to the clipboard, with the page it came from passed alongside.
 */
interface ImageClipboard {
    fun copyImage(url: String, pageUrl: String?)
}
