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

/**
 * Page context menu sections: contextual link and media sections at the top, tab navigation
 * actions in the middle, and page utilities at the bottom. Empty contextual sections are omitted.
 */
fun pageMenuSections(
    menu: PageContextMenu,
    activeTab: BrowserTab?,
    splitAvailable: Boolean,
): List<List<PageMenuEntry>> = buildList {
    // An empty section is dropped rather than added as an empty group.
    buildList {
        if (menu.openableLinkUrl != null) {
            add(PageMenuEntry(PageMenuAction.OPEN_LINK_IN_NEW_TAB))
            // Split opening is offered only together with opening in a new tab.
            if (splitAvailable) add(PageMenuEntry(PageMenuAction.OPEN_LINK_IN_SPLIT))
        }
        if (menu.copyableLinkUrl != null) add(PageMenuEntry(PageMenuAction.COPY_LINK))
        // Link text is offered only alongside a link URL and only when the text is not blank.
        if (menu.linkUrl != null && !menu.linkText.isNullOrBlank()) {
            add(PageMenuEntry(PageMenuAction.COPY_LINK_TEXT))
        }
    }.takeIf { it.isNotEmpty() }?.let(::add)

    buildList {
        if (menu.openableMediaUrl != null) add(PageMenuEntry(PageMenuAction.OPEN_MEDIA_IN_NEW_TAB))
        if (menu.copyableImageUrl != null) add(PageMenuEntry(PageMenuAction.COPY_IMAGE))
        if (menu.copyableMediaUrl != null) add(PageMenuEntry(PageMenuAction.COPY_MEDIA_ADDRESS))
    }.takeIf { it.isNotEmpty() }?.let(::add)

    // Back and forward are disabled when there is no active tab. Reload always stays enabled.
    if (menu.isPageMenu) {
        add(
            listOf(
                PageMenuEntry(PageMenuAction.BACK, activeTab?.canGoBack == true),
                PageMenuEntry(PageMenuAction.FORWARD, activeTab?.canGoForward == true),
                PageMenuEntry(PageMenuAction.RELOAD),
            ),
        )
        add(
            listOf(
                PageMenuEntry(PageMenuAction.BOOKMARK),
                PageMenuEntry(PageMenuAction.COPY_PAGE_ADDRESS),
                PageMenuEntry(PageMenuAction.FIND_IN_PAGE),
                PageMenuEntry(PageMenuAction.PRINT),
                PageMenuEntry(PageMenuAction.SCREENSHOT),
            ),
        )
    }
}

/**
 * Blank results count as nothing to copy and return null. Actions without copy text also return
 * null.
 */
fun pageMenuCopyText(menu: PageContextMenu, action: PageMenuAction, pageUrl: String?): String? = when (action) {
    PageMenuAction.COPY_LINK -> menu.copyableLinkUrl
    PageMenuAction.COPY_LINK_TEXT -> menu.linkText
    PageMenuAction.COPY_PAGE_ADDRESS -> pageUrl
    PageMenuAction.COPY_MEDIA_ADDRESS -> menu.copyableMediaUrl
    else -> null
}?.takeIf { it.isNotBlank() }
