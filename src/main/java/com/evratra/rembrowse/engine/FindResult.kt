package com.evratra.rembrowse.engine

/**
 * What a find-in-page search reports: the query, whether it matched, the current match and
 * the total.
 */
data class FindResult(
    val query: String,
    val found: Boolean,
    val current: Int,
    val total: Int,
)
