package com.evratra.rembrowse.model

/** One command in the page context menu; [enabled] controls whether the row is tappable. */
data class PageMenuEntry(val action: PageMenuAction, val enabled: Boolean = true)
