package com.evratra.rembrowse.engine

/**
 * Controls one page session; actions run on the engine and results are not returned.
 */
interface BrowserSessionHandle {
    val tabId: String

    fun clearFindInPage()

    fun exitFullScreen()

    /**
     * Match results arrive through the callback, not as a return value.
     */
    fun findInPage(query: String, backwards: Boolean, matchCase: Boolean, onResult: (FindResult) -> Unit)

    fun goBack()

    fun goForward()

    fun loadUrl(url: String)

    fun print()

    fun reload()

    fun setDesktopMode(desktop: Boolean)

    fun setFocusedForExtensions(focused: Boolean)

    fun setVisible(visible: Boolean)

    fun stop()
}
