package com.evratra.rembrowse.util

import com.evratra.rembrowse.model.SearchEngine
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Turns raw omnibox input into a navigable URL.
 *
 * A pure object with no Android dependencies.
 */
object UrlResolver {

    /**
     * Requires "://", so "localhost:8080" is not mistaken for a scheme. Schemes without slashes
     * pass only through SPECIAL_SCHEME_REGEX.
     */
    private val SCHEME_REGEX = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")
    private val SPECIAL_SCHEME_REGEX =
        Regex("^(about|file|resource|data|blob|moz-extension|view-source):.*", RegexOption.IGNORE_CASE)

    /** Query URL prefix of the default search engine; the encoded terms are appended to it. */
    val DEFAULT_SEARCH_ENGINE_PREFIX: String
        get() = SearchEngine.DEFAULT.queryUrl

    private val LOCAL_HOST_REGEX = Regex(
        "^(localhost|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?([/?#].*)?$",
        RegexOption.IGNORE_CASE
    )

    /**
     * The last label must be 2 or more letters, so "foo.c" and "1.2" fall to search. Labels accept
     * Unicode letters and digits.
     */
    private val DOMAIN_LIKE_REGEX = Regex(
        "^[\\p{L}\\p{N}-]+(\\.[\\p{L}\\p{N}-]+)*\\.\\p{L}{2,}(:\\d+)?([/?#].*)?$"
    )

    /**
     * Resolve a free-form input string into a URL the WebView can load.
     *
     * Resolution order:
     *   1. Explicit scheme (`https://`, `about:`, `custom://…`) → load as-is
     *   2. Contains whitespace → web search with the given engine
     *   3. Looks like a local host (localhost, IPv4, optional port) → `http://`
     *   4. Looks like a domain (domain.tld, optional port, and/or path/query/fragment) → `https://`
     *   5. Otherwise → web search
     */
    fun resolveInput(rawInput: String, searchUrlPrefix: String = DEFAULT_SEARCH_ENGINE_PREFIX): String {
        val trimmed = rawInput.trim()
        // Empty input opens a blank page instead of searching for nothing.
        if (trimmed.isEmpty()) return "about:blank"

        // 1. Explicit scheme or known special scheme — pass through.
        if (SCHEME_REGEX.matches(trimmed) || SPECIAL_SCHEME_REGEX.matches(trimmed)) {
            return trimmed
        }

        // 2. Whitespace means the user typed a search phrase.
        if (trimmed.any { it.isWhitespace() }) {
            // The whitespace test runs before the host tests, so "example.com foo" is a search.
            // URLEncoder writes spaces as "+".
            return searchUrlPrefix + URLEncoder.encode(trimmed, StandardCharsets.UTF_8.name())
        }

        // 3. Local host-shaped tokens default to http.
        if (LOCAL_HOST_REGEX.matches(trimmed)) {
            // Checked before the domain rule because "localhost" and bare IPv4 have no letter TLD.
            return "http://$trimmed"
        }

        // 4. Domain-shaped tokens default to https. Prefixed schemes are already handled above.
        if (DOMAIN_LIKE_REGEX.matches(trimmed)) {
            return "https://$trimmed"
        }

        // 5. Fall back to search.
        return searchUrlPrefix + URLEncoder.encode(trimmed, StandardCharsets.UTF_8.name())
    }

    /**
     * Return a short host-only label for display (e.g. "example.com"), without
     * a leading "www.". about: URLs and input without a parsable host come back
     * trimmed but otherwise unchanged.
     */
    fun extractDisplayHost(url: String): String {
        val trimmed = url.trim()
        // about: URLs have no host, so they come back whole.
        if (trimmed.startsWith("about:", ignoreCase = true)) return trimmed
        return try {
            val parsed = URI(trimmed)
            val host = parsed.host
            if (!host.isNullOrBlank()) host.removePrefix("www.") else trimmed
        } catch (_: Exception) {
            trimmed
        }
    }

    /**
     * Format a URL for editing in the omnibar — strip trailing slash root,
     * leave the rest intact. Returns empty for about:blank.
     */
    fun toDisplayUrl(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty() || trimmed == "about:blank") return ""
        if (!isWebUrl(trimmed)) return trimmed
        // Strip a trailing slash on the bare host (e.g. https://example.com/).
        val rootSlash = trimmed.indexOf('/', trimmed.indexOf("://") + 3)
        return if (rootSlash >= 0 && rootSlash == trimmed.length - 1) {
            trimmed.substring(0, rootSlash)
        } else {
            trimmed
        }
    }

    /**
     * Compute the conventional favicon URL at the site root
     * (`scheme://host[:port]/favicon.ico`). Returns null for non-web URLs and
     * when the URL cannot be parsed or has no host.
     */
    fun faviconUrl(url: String): String? {
        if (!isWebUrl(url)) return null
        return try {
            val uri = URI(url.trim())
            val host = uri.host ?: return null
            if (host.isBlank()) return null
            val port = if (uri.port > 0) ":${uri.port}" else ""
            "${uri.scheme.lowercase()}://$host$port/favicon.ico"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Does `url` start with `http://` or `https://` (ignoring case and surrounding whitespace)?
     */
    fun isWebUrl(url: String): Boolean {
        val trimmed = url.trim()
        return trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("http://", ignoreCase = true)
    }

    /**
     * Is `url` an `http://` URL (i.e. the connection is not TLS-protected)?
     */
    fun isHttpUrl(url: String): Boolean = url.trim().startsWith("http://", ignoreCase = true)

    /**
     * Build a single-character monogram glyph for the favicon fallback.
     * Returns the first alphanumeric character of the URL host (or title),
     * upper-cased so it reads well in the small mono-tile.
     */
    fun monogram(url: String, title: String): String {
        val host = extractDisplayHost(url)
        // about: pages have no host; use what follows the colon.
        val candidate = if (url.isBlank() || url == "about:blank") {
            title
        } else if (host.startsWith("about:", ignoreCase = true)) {
            host.substringAfter(':')
        } else {
            host
        }
        // Falls back to the title when the candidate has no letter or digit, and to "•" when
        // neither does.
        val firstChar = candidate.firstOrNull { it.isLetterOrDigit() }
            ?: title.firstOrNull { it.isLetterOrDigit() }
        return firstChar?.uppercaseChar()?.toString() ?: "•"
    }

    /**
     * Is `uri` an acceptable extension URI? Only `https://`, `file://` and
     * `resource://` URIs are accepted.
     */
    fun isValidExtensionUri(uri: String): Boolean {
        val trimmed = uri.trim()
        if (trimmed.isEmpty()) return false
        // Prefixes are matched case-insensitively after trimming.
        return trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("file://", ignoreCase = true) ||
            trimmed.startsWith("resource://", ignoreCase = true)
    }
}
