package com.evratra.rembrowse.model

/**
 * What the long-press menu reports: what was under the press and where.
 */
data class PageContextMenu(
    val tabId: String,
    val linkUrl: String? = null,
    val linkText: String? = null,
    private val mediaUrl: String? = null,
    val mediaType: PageMediaType = PageMediaType.NONE,
    val x: Float? = null,
    val y: Float? = null,
    /** Serial number of the report. */
    val serial: Long = 0,
) {
    /** A link the tab can navigate to: web only, never a script. */
    val openableLinkUrl: String?
        get() = linkUrl?.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }

    /** Media the tab can navigate to directly. blob: exists only inside the page. */
    val openableMediaUrl: String?
        get() = mediaUrl?.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }

    /** A link address that is genuinely there to copy. Script is never the clipboard's to keep. */
    val copyableLinkUrl: String?
        get() = linkUrl?.takeUnless { it.trimStart().startsWith("javascript:", ignoreCase = true) }

    /** Media that is genuinely there to copy: neither script nor a blob: address. */
    val copyableMediaUrl: String?
        get() = mediaUrl?.takeUnless {
            // Script is refused even after leading spaces. A blob: address names data held only
            // inside the page, so copying it gives the clipboard nothing usable outside it.
            it.trimStart().startsWith("javascript:", ignoreCase = true) || it.startsWith("blob:", ignoreCase = true)
        }

    /** An image's address worth copying: a web address or inline image data. */
    val copyableImageUrl: String?
        get() = mediaUrl?.takeIf {
            // Only images qualify. Video or audio addresses go through copyableMediaUrl instead.
            // Other data: types, script and blob: addresses never pass, because only these three
            // prefixes are accepted.
            mediaType == PageMediaType.IMAGE &&
                (it.startsWith("https://", true) || it.startsWith("http://", true) || it.startsWith("data:image/", true))
        }

    /** True when neither a link nor media was under the press. */
    val isPageMenu: Boolean
        get() = linkUrl == null && mediaUrl == null
}
