/*
 * Round-trip tests for the SharedPreferences-backed stores. Each test writes through one instance
 * and reads through a fresh instance on the same application context, so what comes back has
 * passed through the new instance's loading. Equality is checked on whole data classes, so every
 * nested value has to survive the trip.
 */
package com.evratra.rembrowse.data

import com.evratra.rembrowse.model.AccentColor
import com.evratra.rembrowse.model.BookmarkItem
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.DownloadItem
import com.evratra.rembrowse.model.DownloadStatus
import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.model.PageRendering
import com.evratra.rembrowse.model.PaneNode
import com.evratra.rembrowse.model.PersistedBrowserState
import com.evratra.rembrowse.model.SearchEngine
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState
import com.evratra.rembrowse.model.SplitOrientation
import com.evratra.rembrowse.model.SplitRatios
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun browserStateRoundTripsWithItsLayoutTree() {
        // A row split at 0.3 whose second side is itself a column split at 0.6, so the layout tree
        // has to be saved and restored with nesting.
        val layout = PaneNode.Split(
            SplitOrientation.ROW, 0.3f, PaneNode.Leaf("t1"),
            PaneNode.Split(SplitOrientation.COLUMN, 0.6f, PaneNode.Leaf("t2"), PaneNode.Leaf("t3")),
        )
        // Many fields are set by hand, and tab t2 keeps its defaults except desktopMode, so both
        // explicit values and defaults are checked.
        val state = PersistedBrowserState(
            layoutMode = LayoutMode.SPLIT_1_2,
            splitRatios = SplitRatios(0.3f, 0.6f),
            tabs = listOf(BrowserTab("t1", "https://a.example/", "A"), BrowserTab("t2", desktopMode = false), BrowserTab("t3", "rem://terminal")),
            paneTabIds = listOf("t1", "t2", "t3"),
            activePaneIndex = 2,
            bookmarks = listOf(BookmarkItem("b1", "A", "https://a.example/", 42L)),
            settings = BrowserSettings(useDarkTheme = false, accent = AccentColor.TEAL, searchEngine = SearchEngine.BING,
                enhancedPrivacy = true, keepHistory = false, pageRendering = PageRendering.LEGACY),
            layout = layout,
        )
        SharedPrefsBrowserStateRepository(context).saveState(state)
        // A new repository instance loads what the first one saved; data-class equality covers the
        // tabs, bookmarks, settings and the nested layout.
        assertEquals(state, SharedPrefsBrowserStateRepository(context).loadState())
    }

    @Test
    fun historyAndDownloadsRoundTrip() {
        // Newest first, with one empty title; the list must come back in the same order.
        val entries = listOf(HistoryEntry("https://b.example/", "B", 2L), HistoryEntry("https://a.example/", "", 1L))
        // The runner lambda runs each task at once on the calling thread, so the save has finished
        // before the second instance loads.
        SharedPrefsBrowsingHistoryStore(context) { it.run() }.save(entries)
        assertEquals(entries, SharedPrefsBrowsingHistoryStore(context) { it.run() }.load())

        // d1 fills every field, while d2 leaves size, progress, location and time at their
        // defaults.
        val items = listOf(
            DownloadItem("d1", "a.pdf", "https://a.example/a.pdf", "application/pdf", 10L, 10L,
                DownloadStatus.COMPLETED, "content://x/1", 5L),
            DownloadItem("d2", "b.zip", "https://a.example/b", "application/zip", status = DownloadStatus.FAILED),
        )
        SharedPrefsDownloadHistoryStore(context).save(items)
        assertEquals(items, SharedPrefsDownloadHistoryStore(context).load())
    }

    @Test
    fun sitePermissionsRoundTripAndClear() {
        val store = SharedPrefsSitePermissionStore(context)
        // Only the first two kinds of the enum are used.
        store.set("https://a.example", SitePermissionKind.values()[0], SitePermissionState.ALLOW)
        store.set("https://a.example", SitePermissionKind.values()[1], SitePermissionState.BLOCK)
        store.set("https://b.example", SitePermissionKind.values()[0], SitePermissionState.BLOCK)
        // b.example's only decision is set to null.
        store.set("https://b.example", SitePermissionKind.values()[0], null)
        // User denials are stored apart from the per-kind decisions.
        store.userDenials = setOf("https://c.example")

        val reloaded = SharedPrefsSitePermissionStore(context)
        assertEquals(
            mapOf(SitePermissionKind.values()[0] to SitePermissionState.ALLOW, SitePermissionKind.values()[1] to SitePermissionState.BLOCK),
            reloaded.decisions("https://a.example"),
        )
        // distinct folds a.example's entries into one origin, and no b.example entry is left after
        // its only decision was nulled.
        assertEquals(listOf("https://a.example"), reloaded.entries().map { it.origin }.distinct())
        // displayHost is the origin without its scheme.
        assertEquals("a.example", reloaded.entries().first().displayHost)
        assertEquals(setOf("https://c.example"), reloaded.userDenials)
        reloaded.clear("https://a.example")
        // A fresh store sees nothing, so clear removed the origin from the saved data and not just
        // from memory.
        assertTrue(SharedPrefsSitePermissionStore(context).entries().isEmpty())
    }
}
