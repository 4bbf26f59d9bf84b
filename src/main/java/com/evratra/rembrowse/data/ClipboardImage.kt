package com.evratra.rembrowse.data

/** An image from the clipboard: its bytes and MIME type. */
class ClipboardImage(
    val bytes: ByteArray,
    val mimeType: String,
) {
    /**
     * Unrecognised MIME types get the "img" extension.
     */
    val extension: String get() = ClipboardImages.extensionFor(mimeType)
}
