package com.evratra.rembrowse.model

/**
 * A page address split into origin, path and query, so that two addresses can be
 * compared as pages.
 */
class PageAddress private constructor(
    private val origin: String,
    private val path: String,
    private val query: String,
) {
    /**
     * True when this page is the bookmark or beneath it on the same site. Query and
     * fragment are ignored unless the bookmark has a query, in which case this page
     * has to match it exactly.
     */
    fun isUnder(bookmark: PageAddress): Boolean {
        // A bookmark with a query names exactly one page, so prefix matching never applies to it.
        if (bookmark.query.isNotEmpty()) {
            return isSamePageAs(bookmark)
        }
        if (origin != bookmark.origin) {
            return false
        }
        // Requiring "/" after the prefix keeps siblings out: bookmark "/docs/" matches "/docs" and
        // "/docs/a" but not "/docsx". Bookmark "/" trims to "", so it covers every path on its
        // origin.
        val bookmarkPath = bookmark.path.trimEnd('/')
        return path == bookmarkPath || path.startsWith("$bookmarkPath/")
    }

    /** Whether two addresses point at the same page, ignoring a trailing slash on the path. */
    fun isSamePageAs(other: PageAddress): Boolean =
        origin == other.origin &&
            path.trimEnd('/') == other.path.trimEnd('/') &&
            query == other.query

    companion object {
        private val parts = Regex(
            """^[a-z][a-z0-9+.-]*://[^/?#]*([^?#]*)(?:\?([^#]*))?""",
            RegexOption.IGNORE_CASE,
        )

        /** The parsed address, or null when it is not a web page address. */
        fun of(address: String?): PageAddress? {
            val origin = SiteOrigins.originOf(address) ?: return null
            val match = parts.find(address!!.trim()) ?: return null
            val path = match.groupValues[1].ifEmpty { "/" }
            return PageAddress(origin, path, match.groupValues[2])
        }
    }
}
