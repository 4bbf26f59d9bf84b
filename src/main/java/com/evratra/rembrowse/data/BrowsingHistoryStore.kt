package com.evratra.rembrowse.data

import com.evratra.rembrowse.model.HistoryEntry

/**
 * Browsing history is read and written as a whole list, not per entry.
 */
interface BrowsingHistoryStore {
    fun load(): List<HistoryEntry>

    fun save(entries: List<HistoryEntry>)
}

/** Keeps no history: loads an empty list and drops what is saved. */
object NoBrowsingHistory : BrowsingHistoryStore {
    override fun load(): List<HistoryEntry> = emptyList()

    override fun save(entries: List<HistoryEntry>) = Unit
}
