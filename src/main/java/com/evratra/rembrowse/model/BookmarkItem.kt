package com.evratra.rembrowse.model

/** A single saved page. */
data class BookmarkItem(
    val id: String,
    val title: String,
    val url: String,
    val createdAtMillis: Long = System.currentTimeMillis(),
)
