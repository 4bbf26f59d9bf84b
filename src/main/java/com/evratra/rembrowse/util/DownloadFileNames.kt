package com.evratra.rembrowse.util

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Turns what the server sent into a safe, human filename.
 *
 * Content-Disposition arrives in three dialects and URLs arrive raw; any of it
 * may try to walk out of the downloads folder, so only a bare name is kept.
 */
object DownloadFileNames {

    private val EXTENDED_NAME =
        Regex("""filename\*\s*=\s*([\w!#$%&+\-^`{}~]*)'[^']*'([^;]+)""", RegexOption.IGNORE_CASE)
    private val QUOTED_NAME = Regex("""filename\s*=\s*"((?:[^"\\]|\\.)*)"""", RegexOption.IGNORE_CASE)
    private val PLAIN_NAME = Regex("""filename\s*=\s*([^;"]+)""", RegexOption.IGNORE_CASE)

    /** Characters reserved in file names, plus control characters. */
    private val RESERVED = Regex("[<>:\"|?*\\\\/\\u0000-\\u001f\\u007f]")

    private const val MAX_NAME_LENGTH = 120

    /**
     * Derives a file name from Content-Disposition or the URL. When it has no
     * extension, one is appended from [extensionForMime] for the MIME type, as
     * long as that is a plain alphanumeric extension.
     */
    fun resolve(
        url: String,
        contentDisposition: String?,
        mimeType: String?,
        extensionForMime: (String) -> String?,
    ): String {
        // Content-Disposition wins over the URL. An empty result is left for sanitize, which turns
        // it into "download".
        var name = fromContentDisposition(contentDisposition) ?: fromUrl(url).orEmpty()
        // Sanitize before the extension check, so the check sees only the bare name.
        name = sanitize(name)
        if (extensionOf(name).isEmpty() && !mimeType.isNullOrBlank()) {
            val mime = mimeType.trim().lowercase(Locale.US)
            // Leading and trailing dots are trimmed, so ".pdf" and "pdf" both give "pdf". Anything
            // that is not all letters or digits appends nothing.
            val ext = extensionForMime(mime)?.trim('.')
                ?.takeIf { it.isNotBlank() && it.all { c -> c.isLetterOrDigit() } }
            // Sanitize again because the added extension can push the name past MAX_NAME_LENGTH.
            if (ext != null) name = sanitize("$name.$ext")
        }
        return name
    }

    fun fromContentDisposition(header: String?): String? {
        if (header.isNullOrBlank()) return null
        // filename* is tried first. If it is blank or fails to decode, the quoted and plain forms
        // are tried next.
        EXTENDED_NAME.find(header)?.let { match ->
            val charset = match.groupValues[1].ifBlank { "UTF-8" }
            val decoded = decodePercent(match.groupValues[2].trim(), charset)
            if (!decoded.isNullOrBlank()) return decoded
        }
        QUOTED_NAME.find(header)?.let { match ->
            val unescaped = match.groupValues[1].replace(Regex("\\\\(.)"), "$1")
            // A blank quoted name returns null without trying the plain form.
            return if (unescaped.isNotBlank()) unescaped else null
        }
        PLAIN_NAME.find(header)?.let { match ->
            val plain = match.groupValues[1].trim()
            if (plain.isNotBlank()) return plain
        }
        return null
    }

    fun fromUrl(url: String): String? {
        if (!UrlResolver.isWebUrl(url)) return null
        val path = try {
            URI(url.trim()).rawPath
        } catch (_: Exception) {
            // Used when URI rejects the text, for example because of unescaped spaces. It keeps
            // the part after the host, without the query or fragment.
            url.substringAfter("://").substringAfter('/', "")
                .substringBefore('?').substringBefore('#')
        } ?: return null
        val last = path.trimEnd('/').substringAfterLast('/')
        // A malformed percent sequence keeps the raw segment.
        val decoded = decodePercent(last, "UTF-8") ?: last
        return decoded.ifBlank { null }
    }

    /** A bare, safe file name: no reserved or control characters or leading/trailing dots/spaces, bounded length. */
    fun sanitize(name: String): String {
        // Directory parts are cut before anything else, so "../../x.apk" becomes "x.apk".
        var cleaned = name.substringAfterLast('/').substringAfterLast('\\')
        // Trimming dots turns ".." into empty, which becomes "download", and ".bashrc" into
        // "bashrc".
        cleaned = RESERVED.replace(cleaned, "_").trim().trim('.', ' ')
        if (cleaned.isEmpty()) return "download"
        if (cleaned.length > MAX_NAME_LENGTH) {
            val ext = extensionOf(cleaned)
            // Extensions of up to 10 characters survive truncation. A 200-character "x.pdf"
            // becomes 116 characters plus ".pdf", which is 120.
            val suffix = if (ext.isEmpty() || ext.length > 10) "" else ".$ext"
            cleaned = cleaned.take(MAX_NAME_LENGTH - suffix.length).trimEnd('.', ' ') + suffix
        }
        return cleaned
    }

    /** Appends " (1)", " (2)", … so a re-download never silently overwrites. */
    fun unique(name: String, exists: (String) -> Boolean): String {
        if (!exists(name)) return name
        val ext = extensionOf(name)
        // "a.pdf" becomes base "a", so candidates read "a (1).pdf", "a (2).pdf" and so on.
        val base = if (ext.isEmpty()) name else name.dropLast(ext.length + 1)
        val suffix = if (ext.isEmpty()) "" else ".$ext"
        for (i in 1..999) {
            val candidate = "$base ($i)$suffix"
            if (!exists(candidate)) return candidate
        }
        // After 999 taken names, a millisecond timestamp is used, and it is not checked with
        // exists.
        return "$base (${System.currentTimeMillis()})$suffix"
    }

    fun extensionOf(name: String): String {
        val dot = name.lastIndexOf('.')
        // A dot at index 0 (".env") or at the end ("a.") means there is no extension.
        if (dot <= 0 || dot == name.length - 1) return ""
        return name.substring(dot + 1).lowercase(Locale.US)
    }

    private fun decodePercent(value: String, charset: String): String? = try {
        // "+" is pre-escaped so URLDecoder keeps it instead of turning it into a space. An unknown
        // charset throws here, and the result is null.
        URLDecoder.decode(value.replace("+", "%2B"), charset)
    } catch (_: Exception) {
        null
    }
}
