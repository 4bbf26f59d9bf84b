/*
 * Turns an AMO search response body into AmoAddon entries, filling blank or missing fields with
 * fallbacks. parseSearchResponse walks the results array. It uses two private JSONObject helpers:
 * stringOrEmpty reads any field as text, and extractLocalizedText resolves a field that may be a
 * plain string or an object keyed by language.
 */
package com.evratra.rembrowse.data

import com.evratra.rembrowse.model.AmoAddon
import org.json.JSONObject

/** Parses AMO's public search schema into UI-ready data. */
object AmoJsonParser {
    fun parseSearchResponse(jsonBody: String): List<AmoAddon> {
        // A missing or non-array "results" gives an empty list, while a body that isn't valid JSON
        // makes the JSONObject constructor throw.
        val results = JSONObject(jsonBody).optJSONArray("results") ?: return emptyList()
        return buildList {
            val seen = mutableSetOf<String>()
            for (index in 0 until results.length()) {
                val item = results.optJSONObject(index) ?: continue
                val version = item.optJSONObject("current_version") ?: continue
                val file = version.optJSONObject("file") ?: continue
                val downloadUrl = file.stringOrEmpty("url").trim()
                if (!downloadUrl.startsWith("https://", ignoreCase = true)) continue
                val id = item.stringOrEmpty("guid").ifBlank { item.stringOrEmpty("id") }
                // seen.add returns false for a repeated id, so only the first result with a given
                // guid (or id) is kept.
                if (id.isBlank() || !seen.add(id)) continue
                val slug = item.stringOrEmpty("slug").ifBlank { id }
                add(
                    AmoAddon(
                        id = id,
                        slug = slug,
                        name = item.extractLocalizedText("name").ifBlank { slug },
                        summary = item.extractLocalizedText("summary"),
                        iconUrl = item.stringOrEmpty("icon_url").takeIf { it.startsWith("https://", true) },
                        author = item.optJSONArray("authors")?.optJSONObject(0)
                            ?.stringOrEmpty("name")
                            ?.takeIf { it.isNotBlank() }
                            ?: "Unknown author",
                        rating = item.optJSONObject("ratings")?.optDouble("average", 0.0)
                            ?.takeUnless(Double::isNaN) ?: 0.0,
                        weeklyDownloads = item.optLong("weekly_downloads", 0),
                        version = version.stringOrEmpty("version").ifBlank { "1.0" },
                        xpiUrl = downloadUrl,
                    ),
                )
            }
        }
    }

    private fun JSONObject.extractLocalizedText(name: String): String {
        val value = opt(name)
        if (value is String) return value
        val localized = value as? JSONObject ?: return ""
        // "_default" holds a language code, not text; its value is looked up after "en-US" and
        // before "en", and blank entries are dropped.
        val preferred = listOf(
            "en-US",
            localized.stringOrEmpty("_default"),
            "en-US",
            "en",
        ).filter(String::isNotBlank)
        preferred.firstNotNullOfOrNull { language ->
            localized.stringOrEmpty(language).takeIf(String::isNotBlank)
        }?.let { return it }
        // As a last resort, the first non-blank value among the other keys is returned, in the
        // JSON object's iteration order.
        localized.keys().asSequence().filter { it != "_default" }.forEach { language ->
            localized.stringOrEmpty(language).takeIf(String::isNotBlank)?.let { return it }
        }
        return ""
    }

    /**
     * JSON null and a missing key both give an empty string; non-string values such as the number
     * 123 become "123".
     */
    private fun JSONObject.stringOrEmpty(name: String): String =
        if (isNull(name)) "" else when (val value = opt(name)) {
            is String -> value
            else -> value?.toString().orEmpty()
        }
}
