package com.evratra.rembrowse.data

import android.content.Context
import android.util.Log

import com.evratra.rembrowse.model.HistoryEntry

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * Async + atomic: save() hands off to a single background writer and returns
 * immediately. Disk order is preserved by the single writer, which persists with
 * commit(). The writer is injectable.
 */
class SharedPrefsBrowsingHistoryStore(
    context: Context,
    private val writer: Executor = Executors.newSingleThreadExecutor()
) : BrowsingHistoryStore {
    /**
     * Using the application context keeps the store from holding on to the caller's context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        "rembrowse_history",
        Context.MODE_PRIVATE
    )
    // Latest snapshot, coalesced: a write task is enqueued only when no snapshot is
    // pending, so a burst of saves queues at most one pending task per writer drain, not N.
    private val pending = AtomicReference<List<HistoryEntry>?>(null)

    override fun load(): List<HistoryEntry> {
        // This reads only what has reached the preferences; a snapshot still waiting in the writer
        // is not reflected.
        val raw = prefs.getString("entries", null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    parse(array.optJSONObject(index))?.let { add(it) }
                }
            }
        } catch (e: Exception) {
            Log.w("BrowsingHistory", "Ignoring unreadable browsing history", e)
            emptyList()
        }
    }

    override fun save(entries: List<HistoryEntry>) {
        // Always overwrite with the newest snapshot; only enqueue a drain if none is
        // already pending, so the single writer always persists the latest list.
        if (pending.getAndSet(entries) == null) {
            writer.execute {
                // If nothing is waiting to be written, the task does nothing.
                val snapshot = pending.getAndSet(null) ?: return@execute
                // commit() blocks the writer thread until the write finishes; its result is
                // ignored.
                prefs.edit().putString("entries", snapshot.toJson()).commit()
            }
        }
    }

    private fun List<HistoryEntry>.toJson(): String {
        val array = JSONArray()
        forEach {
            array.put(
                JSONObject()
                    .put("url", it.url)
                    .put("title", it.title)
                    .put("visitedAt", it.visitedAtMillis)
            )
        }
        return array.toString()
    }

    private fun parse(item: JSONObject?): HistoryEntry? {
        if (item == null) return null
        val url = item.optString("url").takeIf { it.isNotBlank() } ?: return null
        // A missing title becomes "" and a missing visit time becomes 0.
        return HistoryEntry(url, item.optString("title"), item.optLong("visitedAt", 0L))
    }

    private companion object
}
