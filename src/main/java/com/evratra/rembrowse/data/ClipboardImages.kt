package com.evratra.rembrowse.data

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLDecoder
import kotlin.text.Charsets

/** Decodes data: URLs and identifies clipboard images. */
object ClipboardImages {

    /**
     * 25 MiB, which is 26,214,400 bytes. Applies to decoded data URLs and to streams.
     */
    private const val MAX_BYTES = 25 * 1024 * 1024

    fun fromDataUrl(url: String): ClipboardImage? {
        if (!url.startsWith("data:", ignoreCase = true)) return null
        val comma = url.indexOf(',')
        if (comma < 0) return null
        val header = url.substring("data:".length, comma)
        val parts = header.split(';')
        // An empty media type means text/plain, so "data:,abc" is rejected as not an image.
        val declared = parts.first().trim().lowercase().ifEmpty { "text/plain" }
        if (!declared.startsWith("image/")) return null
        val payload = url.substring(comma + 1)
        val raw = try {
            val rest = parts.drop(1)
            // base64 may appear as any parameter after the type, e.g.
            // "image/png;charset=x;base64".
            if (rest.any { it.trim().equals("base64", ignoreCase = true) }) {
                Base64.decode(payload, Base64.DEFAULT)
            } else {
                // Percent-decoded as UTF-8 text: '+' becomes a space and invalid UTF-8 becomes
                // replacement characters. This fits SVG, not binary formats.
                URLDecoder.decode(payload, Charsets.UTF_8.name())
                    .toByteArray(Charsets.UTF_8)
            }
        } catch (_: IllegalArgumentException) {
            // Malformed base64 and bad percent escapes both throw IllegalArgumentException.
            return null
        }
        // The cap is checked only after the whole payload has been decoded.
        if (raw.isEmpty() || raw.size > MAX_BYTES) return null
        // The type sniffed from the bytes wins over the declared one.
        return ClipboardImage(raw, sniff(raw) ?: declared)
    }

    /** Detects the image type from its leading bytes; null if it isn't recognised. */
    fun sniff(bytes: ByteArray): String? = when {
        bytes.startsWith(0x89, 0x50, 0x4E, 0x47) -> "image/png"
        bytes.startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
        bytes.startsWith(0x47, 0x49, 0x46, 0x38) -> "image/gif" // GIF87a/89a
        bytes.size >= 12 && bytes.startsWith(0x52, 0x49, 0x46, 0x46) &&
            bytes.startsWithAt(8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
        bytes.startsWith(0x42, 0x4D) -> "image/bmp"
        // ISO-BMFF container: bytes 4..8 are the box type, 8..12 the major brand.
        bytes.size >= 12 && bytes.startsWithAt(4, 0x66, 0x74, 0x79, 0x70) && // "ftyp"
            (bytes.startsWithAt(8, 0x61, 0x76, 0x69, 0x66) || // "avif"
                bytes.startsWithAt(8, 0x61, 0x76, 0x69, 0x73)) -> "image/avif"
        else -> {
            // SVG is markup: look for the opening element.
            val head = String(bytes, 0, minOf(bytes.size, 512), Charsets.UTF_8).trimStart()
            // Only the first 512 bytes are searched. && binds tighter than ||, so an XML prolog
            // must be followed by <svg within that window.
            if (head.startsWith("<svg") || head.startsWith("<?xml") && head.contains("<svg")) "image/svg+xml" else null
        }
    }

    private fun ByteArray.startsWith(vararg magic: Int): Boolean {
        if (size < magic.size) return false
        // Masking makes the signed byte 0..255, so byte -119 compares equal to 0x89.
        return magic.indices.all { (this[it].toInt() and 0xFF) == magic[it] }
    }

    /**
     * Same as startsWith, but compares from offset.
     */
    private fun ByteArray.startsWithAt(offset: Int, vararg magic: Int): Boolean {
        if (size < offset + magic.size) return false
        return magic.indices.all { (this[offset + it].toInt() and 0xFF) == magic[it] }
    }

    /** PNG, JPEG, GIF and SVG keep their own format. */
    fun keepsItsFormat(mimeType: String): Boolean =
        mimeType == "image/png" || mimeType == "image/jpeg" || mimeType == "image/gif" || mimeType == "image/svg+xml"

    fun extensionFor(mimeType: String): String = when (mimeType) {
        "image/png" -> "png"
        "image/jpeg" -> "jpg"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/bmp" -> "bmp"
        "image/svg+xml" -> "svg"
        "image/avif" -> "avif"
        else -> "img"
    }

    /** Reads the whole stream, or returns null once it exceeds the size cap. */
    fun readLimited(input: InputStream): ByteArray? {
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        var total = 0
        while (true) {
            val n = input.read(chunk)
            if (n < 0) break
            total += n
            // The check comes before the write, so output never holds more than MAX_BYTES. The
            // stream is left open for the caller.
            if (total > MAX_BYTES) return null
            output.write(chunk, 0, n)
        }
        return output.toByteArray()
    }

}
