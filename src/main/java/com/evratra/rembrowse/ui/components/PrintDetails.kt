package com.evratra.rembrowse.ui.components

/**
 * Holds the pages, paper and summary values as plain strings.
 */
internal class PrintDetails(
    val pages: String,
    val paper: String,
    val summary: String
)
