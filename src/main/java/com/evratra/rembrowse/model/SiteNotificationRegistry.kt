package com.evratra.rembrowse.model

/**
 * Insertion-ordered key-to-notification map, bounded to [maxEntries]
 * (oldest entries are evicted first). Every entry carries the token of
 * the page that posted it, and matched reads only succeed for that token.
 */
class SiteNotificationRegistry<T : Any>(private val maxEntries: Int = 64) {
    private class Entry<T>(val value: T, val token: String)

    private val entries = LinkedHashMap<String, Entry<T>>()

    fun keyOf(value: T): String? =
        entries.entries.firstOrNull { it.value.value === value }?.key

    fun put(key: String, value: T, token: String) {
        entries.remove(key)
        entries[key] = Entry(value, token)
        while (entries.size > maxEntries) {
            entries.remove(entries.keys.first())
        }
    }

    /** True iff the entry stored under `key` carries that token. */
    fun holds(key: String, token: String): Boolean = entries[key]?.token == token

    /** Matched-only retrieval (close commands); null when absent, page-mismatched, or token-less. */
    fun take(key: String?, token: String?): T? {
        if (key == null || token == null || !holds(key, token)) return null
        return entries.remove(key)?.value
    }

    fun remove(key: String): T? = entries.remove(key)?.value

    companion object
}
