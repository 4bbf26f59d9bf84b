/*
 * Per-tab find-in-page state: the query, a match-case flag, the latest FindResult and a
 * focus-request counter.
 */
package com.evratra.rembrowse.model

import com.evratra.rembrowse.engine.FindResult

data class FindInPageState(
    val tabId: String,
    val query: String = "",
    val matchCase: Boolean = false,
    val result: FindResult? = null,
    val focusRequests: Int = 0
)
