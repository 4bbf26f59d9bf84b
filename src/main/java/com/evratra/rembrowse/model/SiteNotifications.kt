package com.evratra.rembrowse.model

import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object SiteNotifications {
    // Ports an http(s) notification icon URL may not point at.
    private val BLOCKED_PORTS = setOf(
        1, 7, 9, 11, 13, 15, 17, 19, 20, 21, 22, 23, 25, 37, 42, 43, 53,
        69, 77, 79, 87, 95, 101, 102, 103, 104, 109, 110, 111, 113, 115,
        117, 119, 123, 135, 137, 139, 143, 161, 179, 389, 427, 465, 512,
        513, 514, 515, 526, 530, 531, 532, 540, 548, 554, 556, 563, 587,
        601, 636, 989, 990, 993, 995, 1719, 1720, 1723, 2049, 3659, 4045,
        4190, 5060, 5061, 6000, 6566, 6665, 6666, 6667, 6668, 6669, 6679,
        6697, 10080,
    )

    /**
     * Assemble everything a posted/updated notification needs from the
     * web Notification dict. The key is namespaced by the posting
     * origin so one site can neither replace nor close another site's
     * notification with guessable tags.
     */
    fun contentOf(
        title: String?,
        text: String?,
        tag: String?,
        iconUrl: String?,
        source: String?,
        silent: Boolean,
        uniqueId: () -> String = { UUID.randomUUID().toString() },
    ): SiteNotificationContent {
        val origin = SiteOrigins.originOf(source)
        val sourceLabel = origin?.let(SiteOrigins::displayHost)
        // Tagless = always a fresh notification, so give it an identity.
        val key = keyOf(source, tag) ?: "${origin.orEmpty()} #unique:${uniqueId()}"
        return SiteNotificationContent(
            key = key,
            title = title?.trim()?.takeIf { it.isNotEmpty() } ?: sourceLabel.orEmpty(),
            text = text?.trim()?.takeIf { it.isNotEmpty() },
            subText = sourceLabel,
            iconUrl = iconUrlOf(iconUrl),
            silent = silent,
            // The page link is only kept when the page has an origin.
            sourceUrl = source?.trim()?.takeIf { origin != null },
            origin = origin,
        )
    }

    fun keyOf(url: String?, tag: String?): String? {
        if (tag.isNullOrEmpty()) return null
        return "${SiteOrigins.originOf(url).orEmpty()} $tag"
    }

    /**
     * Sanitize a page-supplied notification icon URL, or null to treat
     * the notification as icon-less. http(s) URLs must not name a local
     * host or a blocked port; data: URLs must be base64-encoded images.
     */
    fun iconUrlOf(raw: String?): String? {
        val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return when {
            value.startsWith("https://", ignoreCase = true) ||
                value.startsWith("http://", ignoreCase = true) -> {
                val url = value.toHttpUrlOrNull() ?: return null
                value.takeIf { !isLocalHost(url.host) && url.port !in BLOCKED_PORTS }
            }
            value.startsWith("data:image/", ignoreCase = true) &&
                value.substringBefore(',').endsWith(";base64", ignoreCase = true) &&
                value.contains(',') -> value
            else -> null
        }
    }

    /**
     * Both sides positive and at most 4096, with an aspect ratio of at
     * most 8:1.
     */
    fun isAcceptableIconSize(width: Int, height: Int): Boolean =
        width > 0 && height > 0 && width <= 4096 && height <= 4096 &&
            max(width, height) <= min(width, height).toLong() * 8

    fun iconSampleSize(width: Int, height: Int, targetSize: Int = 256): Int {
        if (width <= 0 || height <= 0 || targetSize <= 0) return 1
        val larger = max(width, height)
        var sample = 1
        while (larger / (sample * 2) >= targetSize) sample *= 2
        return sample
    }

    /**
     * Decodes the payload of a base64 data: icon URL accepted by
     * [iconUrlOf]; returns non-empty bytes bounded to [maxBytes], else null.
     */
    fun dataUrlBytes(url: String, maxBytes: Int = 1_048_576): ByteArray? {
        if (iconUrlOf(url) == null) return null
        if (!url.trim().startsWith("data:", ignoreCase = true)) return null
        val payload = url.substringAfter(',').trim()
        if (payload.length.toLong() * 3L / 4L > maxBytes + 3L) return null
        val bytes = runCatching { Base64.getMimeDecoder().decode(payload) }.getOrNull()
            ?: return null
        return bytes.takeIf { it.isNotEmpty() && it.size <= maxBytes }
    }

    /**
     * True for empty hosts, localhost names, and address literals
     * (IPv4 in inet_aton forms or IPv6) that fall in a local range.
     */
    fun isLocalHost(host: String): Boolean {
        val normalized = host.trim().trimEnd('.').lowercase(Locale.ROOT)
            .removePrefix("[").removeSuffix("]")
        if (normalized.isEmpty() || normalized == "localhost" || normalized.endsWith(".localhost")) return true
        val address = if (normalized.contains(':')) ipv6Bytes(normalized) else ipv4Bytes(normalized)
        return address != null && isLocalAddress(address)
    }

    fun isLocalAddress(address: ByteArray): Boolean {
        fun unsignedByteAt(index: Int): Int = address[index].toInt() and 0xff

        return when (address.size) {
            4 -> {
                val first = unsignedByteAt(0)
                val second = unsignedByteAt(1)
                first == 0 || first == 127 || first == 10 ||
                    first == 172 && second in 16..31 ||
                    first == 192 && second == 168 ||
                    // CGNAT 100.64.0.0/10: not globally reachable (RFC 6598).
                    first == 100 && second in 64..127 ||
                    first == 169 && second == 254
            }
            16 -> {
                val allZero = (0 until 10).all { unsignedByteAt(it) == 0 }
                when {
                    allZero && unsignedByteAt(10) == unsignedByteAt(11) &&
                        (unsignedByteAt(10) == 0 || unsignedByteAt(10) == 0xff) ->
                        isLocalAddress(address.copyOfRange(12, 16)) // IPv4-mapped / -compatible
                    unsignedByteAt(0) == 0 && unsignedByteAt(1) == 0x64 &&
                        unsignedByteAt(2) == 0xff && unsignedByteAt(3) == 0x9b &&
                        (4 until 12).all { unsignedByteAt(it) == 0 } ->
                        isLocalAddress(address.copyOfRange(12, 16)) // 64:ff9b::/96 NAT64
                    (unsignedByteAt(0) and 0xfe) == 0xfc -> true // fc00::/7 ULA
                    unsignedByteAt(0) == 0xfe &&
                        (unsignedByteAt(1) and 0x80) == 0x80 -> true // fe80::/9 link- and site-local
                    else -> false
                }
            }
            else -> true // malformed address: treated as local
        }
    }

    /**
     * IPv4 digit-group parsing with inet_aton(3) semantics: decimal,
     * 0x-hex, and 0-octal parts, at least one and up to four parts, the
     * last part filling the remaining bytes, no overflow of 32 bits.
     * Trailing garbage fails (group digits are validated per-part, never
     * stripped).
     */
    private fun ipv4Bytes(host: String): ByteArray? {
        val parts = host.split('.')
        if (parts.size > 4) return null
        val values = parts.map { part -> inetAtonPart(part) ?: return null }
        var accumulated = 0L
        for ((index, value) in values.dropLast(1).withIndex()) {
            if (value > 0xff) return null
            accumulated = accumulated or (value shl (24 - 8 * index))
        }
        if (values.last() >= (1L shl (8 * (5 - values.size)))) return null
        accumulated = accumulated or values.last()
        return ByteArray(4) { (accumulated shr (24 - 8 * it)).toByte() }
    }

    private fun inetAtonPart(part: String): Long? {
        val (digits, radix) = when {
            part.startsWith("0x", ignoreCase = true) -> part.substring(2) to 16
            part.length > 1 && part.startsWith("0") -> part.substring(1) to 8
            else -> part to 10
        }
        // Leading zeros don't count towards the length: inet_aton takes any number of them.
        if (digits.isEmpty() || digits.trimStart('0').length > 11) return null
        if (digits.any { Character.digit(it, radix) < 0 }) return null
        return digits.toLong(radix)
    }

    /**
     * IPv6 literal parsing for icon-host checks. `%zone` suffixes are
     * stripped, and a dotted IPv4 suffix fills the last four bytes.
     */
    private fun ipv6Bytes(host: String): ByteArray? {
        /** One side of "::": the `:`-separated hex groups, or null unless
         *  every group has 1-4 hex digits. */
        fun ipv6Groups(side: String): List<Int>? {
            if (side.isEmpty()) return emptyList()
            return side.split(':').map { group ->
                if (group.length !in 1..4 || group.any { Character.digit(it, 16) < 0 }) return null
                group.toInt(16)
            }
        }

        var input = host.substringBefore('%')
        // Dotted-quad IPv4 suffix: fold it into two hex groups, keeping
        // the 4 bytes to re-append at the end (compat + mapped prefixes).
        var v4Tail: ByteArray? = null
        val lastColon = input.lastIndexOf(':')
        if (input.indexOf('.', startIndex = lastColon) >= 0) {
            val dotted = input.substring(lastColon + 1)
            if (dotted.split('.').size != 4) return null
            v4Tail = ipv4Bytes(dotted) ?: return null
            input = input.substring(0, lastColon + 1) + "0:0"
        }
        val halves = input.split("::")
        if (halves.size > 2) return null
        val head = ipv6Groups(halves[0]) ?: return null
        val groups = if (halves.size == 2) {
            val tail = ipv6Groups(halves[1]) ?: return null
            if (head.size + tail.size > 7) return null
            head + List(8 - head.size - tail.size) { 0 } + tail
        } else if (head.size != 8) return null else head
        val bytes = ByteArray(16)
        groups.forEachIndexed { index, group ->
            bytes[2 * index] = (group shr 8).toByte()
            bytes[2 * index + 1] = group.toByte()
        }
        v4Tail?.copyInto(bytes, destinationOffset = 12)
        return bytes
    }
}
