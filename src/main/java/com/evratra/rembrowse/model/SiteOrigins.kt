package com.evratra.rembrowse.model

import android.icu.text.IDNA
import java.text.Normalizer
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Web origins and site (registrable domain) derivation.
 *
 * The site key folds subdomains together (docs.github.com and www.github.com
 * share "https://github.com"), using the public-suffix rules from OkHttp.
 */
object SiteOrigins {

    // scheme://host[:port]/anything — also tolerates userinfo and IPv6 literals.
    private val originRegex =
        Regex("""^(https?)://(?:[^@/?#]*@)?(\[[^\]/?#]*\]|[^:/?#@]*)(?::(\d*))?(?:[/?#].*)?$""",
            RegexOption.IGNORE_CASE)

    /**
     * Lowercase ASCII form of a host. IPv6 literals and pure-ASCII hosts are
     * only lowercased. Other hosts go through ICU's UTS46 to-ASCII, or the
     * hand-rolled [Punycode] when ICU is unavailable; when the conversion
     * fails the host is kept as given. Null for an empty host.
     */
    private fun asciiHost(host: String): String? {
        if (host.isEmpty()) return null
        if (host.startsWith("[")) return host.lowercase()

        if (host.any { it.code >= 0x80 }) {
            val ascii = if (uts46 != null) {
                val info = IDNA.Info()
                val out = uts46.nameToASCII(host, StringBuilder(), info).toString()
                if (info.hasErrors()) null else out
            } else Punycode.hostToAscii(host)
            return (ascii ?: host).lowercase().ifEmpty { null }
        }
        return host.lowercase()
    }

    private val uts46: IDNA? =
        try {
            IDNA.getUTS46Instance(IDNA.NONTRANSITIONAL_TO_ASCII)
        } catch (e: Throwable) {
            null // ICU unavailable: hand-rolled fallback
        }

    /**
     * Minimal RFC 3492 Punycode over NFC-normalized labels. Inputs whose
     * delta overflows fail closed (null).
     */
    object Punycode {

        fun hostToAscii(host: String): String? {
            val labels = host
                .replace(labelDots, ".")
                // NFKC, lowercase, then NFC.
                .let { Normalizer.normalize(it, Normalizer.Form.NFKC).lowercase() }
                .let { Normalizer.normalize(it, Normalizer.Form.NFC) }
                .split('.')
            return labels.map { label ->
                if (label.all { it.code < 0x80 }) label
                else "xn--" + (encode(label) ?: return null)
            }.joinToString(".")
        }

        private const val BASE = 36
        private const val TMIN = 1
        private const val TMAX = 26
        private const val SKEW = 38
        private const val DAMP = 700
        private const val INITIAL_BIAS = 72
        private const val INITIAL_N = 0x80

        fun encode(input: String): String? {
            val cps = input.codePoints().toArray()
            val out = StringBuilder()
            val basic = cps.filter { it < 0x80 }
            basic.forEach { out.append(it.toChar()) }
            var h = basic.size
            val b = h
            if (b > 0) out.append('-')

            var n = INITIAL_N
            var delta = 0L
            var bias = INITIAL_BIAS
            while (h < cps.size) {
                val m = cps.filter { it >= n }.minOrNull() ?: return null
                delta += (m - n).toLong() * (h + 1)
                if (delta > Int.MAX_VALUE) return null
                n = m
                for (c in cps) {
                    if (c < n) delta++
                    if (c == n) {
                        var q = delta
                        var k = BASE
                        while (true) {
                            val t = when {
                                k <= bias -> TMIN
                                k >= bias + TMAX -> TMAX
                                else -> k - bias
                            }
                            if (q < t) break
                            val digit = (t + (q - t) % (BASE - t)).toInt()
                            out.append(digit(digit))
                            q = (q - t) / (BASE - t)
                            k += BASE
                        }
                        out.append(digit(q.toInt()))
                        h++
                        bias = adapt(delta, h, h == b + 1)
                        delta = 0
                    }
                }
                delta++
                n++
            }
            return out.toString()
        }

        private fun adapt(deltaIn: Long, numPoints: Int, firstTime: Boolean): Int {
            var delta = deltaIn / if (firstTime) DAMP else 2
            delta += delta / numPoints
            var k = 0
            while (delta > ((BASE - TMIN) * TMAX) / 2) {
                delta /= BASE - TMIN
                k += BASE
            }
            return (k + (((BASE - TMIN + 1) * delta) / (delta + SKEW))).toInt()
        }

        private fun digit(d: Int): Char = if (d < 26) 'a' + d else '0' + (d - 26)
    }

    // Display memory for displayHost (LRU, at most 1024 entries): ASCII host
    // → the lowercase host form seen in a raw URL.
    private val displayForms = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean =
            size > 1024
    }

    private val labelDots = Regex("[\u3002\uFF0E\uFF61]")

    /**
     * Canonical origin (scheme://host[:port]) of an http(s) URL. Default ports
     * are elided and non-ASCII hosts are converted to ASCII. Null for other
     * URLs or an empty host.
     */
    fun originOf(url: String?): String? {
        val match = originRegex.matchEntire(url?.trim() ?: return null) ?: return null
        val scheme = match.groupValues[1].lowercase()
        val host = asciiHost(match.groupValues[2]) ?: return null
        val port = match.groupValues[3].toIntOrNull()
        val defaultPort = if (scheme == "https") 443 else 80
        return if (port == null || port == defaultPort) "$scheme://$host"
            else "$scheme://$host:$port"
    }

    /**
     * The permission grouping key. Registrable domain (PSL-aware, subdomains
     * folded); hosts with no registrable domain (localhost, IP literals, bare
     * TLDs) are their own site.
     */
    fun siteOf(url: String?): String? {
        val origin = originOf(url) ?: return null
        val match = originRegex.matchEntire(origin) ?: return null
        val scheme = match.groupValues[1]
        val host = match.groupValues[2]
        if (host.startsWith("[")) return "$scheme://$host" // IPv6 literal: exact host
        val registrableDomain = runCatching {
            (scheme + "://" + host + "/").toHttpUrlOrNull()?.topPrivateDomain()
        }.getOrNull()
        return "$scheme://${registrableDomain ?: host}"
    }

    /**
     * Host for display: the origin minus its scheme, with the port kept when
     * present. A host form recorded by [rememberDisplayForm] replaces the
     * ASCII host; unseen hosts show their ASCII form. Origins that aren't
     * http(s) URLs, or have no usable host, are returned unchanged.
     */
    fun displayHost(origin: String): String {
        val match = originRegex.matchEntire(origin.trim()) ?: return origin
        val raw = match.groupValues[2]
        val host = if (raw.startsWith("[")) raw.lowercase() // IPv6 literal
        else asciiHost(raw) ?: return origin
        val port = match.groupValues[3]
        val shownHost = synchronized(displayForms) { displayForms[host] } ?: host
        return if (port.isEmpty()) shownHost else "$shownHost:$port"
    }

    /** Records the lowercase host form of a raw URL for [displayHost]. */
    fun rememberDisplayForm(url: String?) {
        val match = originRegex.matchEntire(url?.trim() ?: return) ?: return
        val host = match.groupValues[2].lowercase()
        if (host.isEmpty() || host.startsWith("[")) return
        val asciiHost = asciiHost(host) ?: return
        val hostLabels = asciiHost.split('.')
        val displayLabels = host.split('.')
        synchronized(displayForms) {
            displayForms[asciiHost] = host
            // Also remember each parent suffix down to the TLD when both forms
            // have the same label count; existing entries are kept.
            if (hostLabels.size == displayLabels.size) {
                for (i in 1 until hostLabels.size) {
                    val suffixAscii = hostLabels.drop(i).joinToString(".")
                    if (suffixAscii in displayForms) continue
                    displayForms[suffixAscii] = displayLabels.drop(i).joinToString(".")
                }
            }
        }
    }
}
