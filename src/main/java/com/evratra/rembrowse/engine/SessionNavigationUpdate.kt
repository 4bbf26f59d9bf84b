package com.evratra.rembrowse.engine

/**
 * One navigation delta. Partial by design: fields left `null` were not reported.
 *
 * @property isPageStart a load just began.
 */
data class SessionNavigationUpdate(
    val url: String? = null,
    val title: String? = null,
    val isLoading: Boolean? = null,
    val progress: Int? = null,
    val canGoBack: Boolean? = null,
    val canGoForward: Boolean? = null,
    val isSecure: Boolean? = null,
    val crashed: Boolean? = null,
    val isPageStart: Boolean = false,
)
