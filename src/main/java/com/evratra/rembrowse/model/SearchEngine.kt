/*
 * Lists the offered search engines with the URL prefix that each query is appended to; an unknown
 * or null name falls back to Google.
 */
package com.evratra.rembrowse.model

enum class SearchEngine(val label: String, val queryUrl: String) {
    GOOGLE("Google", "https://www.google.com/search?q="),
    DUCKDUCKGO("DuckDuckGo", "https://duckduckgo.com/?q="),
    BING("Bing", "https://www.bing.com/search?q="),
    BRAVE("Brave Search", "https://search.brave.com/search?q="),
    STARTPAGE("Startpage", "https://www.startpage.com/sp/search?query=");

    companion object {
        val DEFAULT: SearchEngine = GOOGLE

        /**
         * Matches the exact, case-sensitive constant name, so "BING" matches but "bing" gives
         * GOOGLE.
         */
        fun fromNameOrDefault(name: String?): SearchEngine =
            entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
