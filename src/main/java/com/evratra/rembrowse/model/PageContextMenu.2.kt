package com.evratra.rembrowse.model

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
