/*
 * Persists download history as a single JSON array string under one preferences key, and rebuilds
 * DownloadItem objects from it on load. save writes every field of every item, while load reads
 * the array and passes each element through parse. parse drops entries that lack an id or a file
 * name and normalizes their status. If the whole blob is unreadable, load returns an empty list;
 * individual bad entries are skipped.
 */
package com.evratra.rembrowse.data

import android.content.Context
import android.util.Log
import com.evratra.rembrowse.model.DownloadItem
import com.evratra.rembrowse.model.DownloadStatus
import org.json.JSONArray
import org.json.JSONObject

/** Stores the list as one JSON document in private app preferences. */
class SharedPrefsDownloadHistoryStore(context: Context) : DownloadHistoryStore {
    /**
     * The application context is used so the store does not hold on to a shorter-lived context
     * such as an activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        "rembrowse_downloads",
        Context.MODE_PRIVATE,
    )

    override fun load(): List<DownloadItem> {
        // When nothing has been saved yet, the key is absent and an empty list is returned without
        // parsing.
        val raw = prefs.getString("items", null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // optJSONObject yields null for non-object elements, and parse returns null
                    // for those and for entries it rejects, so both are left out of the list.
                    parse(array.optJSONObject(index))?.let(::add)
                }
            }
        } catch (error: Exception) {
            // A failure to parse the outer array discards the whole history instead of throwing to
            // the caller.
            Log.w("DownloadHistory", "Ignoring unreadable download history", error)
            emptyList()
        }
    }

    override fun save(items: List<DownloadItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("fileName", item.fileName)
                    .put("sourceUrl", item.sourceUrl)
                    .put("mimeType", item.mimeType)
                    .put("totalBytes", item.totalBytes)
                    .put("receivedBytes", item.receivedBytes)
                    .put("status", item.status.name)
                    .put("contentUri", item.contentUri ?: JSONObject.NULL)
                    .put("startedAtMillis", item.startedAtMillis),
            )
        }
        // Each save replaces the entire stored array, and apply commits the edit asynchronously.
        prefs.edit().putString("items", array.toString()).apply()
    }

    private fun parse(value: JSONObject?): DownloadItem? {
        val obj = value ?: return null
        val id = obj.optString("id")
        val fileName = obj.optString("fileName")
        // optString returns an empty string for a missing key, so an absent id or fileName fails
        // isBlank and the entry is dropped.
        if (id.isBlank() || fileName.isBlank()) return null
        val parsedStatus = DownloadStatus.entries.firstOrNull { it.name == obj.optString("status") }
        // A missing total defaults to -1, while a missing received count defaults to 0.
        val total = obj.optLong("totalBytes", -1)
        val received = obj.optLong("receivedBytes", 0)
        return DownloadItem(
            id = id,
            fileName = fileName,
            sourceUrl = obj.optString("sourceUrl"),
            mimeType = obj.optString("mimeType"),
            totalBytes = total,
            receivedBytes = received,
            // In-progress and unknown statuses are restored as failed.
            status = parsedStatus?.takeIf { it != DownloadStatus.IN_PROGRESS } ?: DownloadStatus.FAILED,
            contentUri = obj.optString("contentUri").takeIf {
                // isNull is true both for a missing key and for the JSONObject.NULL that save
                // writes, so either case restores contentUri as null.
                !obj.isNull("contentUri") && it.isNotBlank()
            },
            startedAtMillis = obj.optLong("startedAtMillis", 0),
        )
    }
}
