/*
 * Keeps the whole browser session in one JSON string under a single SharedPreferences key. The
 * session covers layout mode, split ratios, tabs, pane-to-tab ids, an optional split tree,
 * bookmarks and settings. saveState serialises the state with encode and stores it with apply.
 * loadState reads the string back and passes it to decode, and returns a default
 * PersistedBrowserState when nothing is stored or decoding throws. decode fills in defaults and
 * skips bad entries instead of failing on missing fields. encodeLayout and decodeLayout recurse
 * over the PaneNode tree, and encode and decode work on plain strings with no SharedPreferences
 * instance.
 */
package com.evratra.rembrowse.data

import android.content.Context
import android.content.SharedPreferences

import com.evratra.rembrowse.model.AccentColor
import com.evratra.rembrowse.model.BookmarkItem
import com.evratra.rembrowse.model.BrowserSettings
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.model.PageRendering
import com.evratra.rembrowse.model.PaneNode
import com.evratra.rembrowse.model.PersistedBrowserState
import com.evratra.rembrowse.model.SearchEngine
import com.evratra.rembrowse.model.SplitOrientation
import com.evratra.rembrowse.model.SplitRatios

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Takes the SharedPreferences directly, so any instance can be passed in; the secondary
 * constructor opens the private file named by PREFS_NAME.
 */
class SharedPrefsBrowserStateRepository(
    private val prefs: SharedPreferences
) : BrowserStateRepository {
    constructor(context: Context) : this(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    )

    override fun loadState(): PersistedBrowserState {
        // A missing key, as on first run, yields a default state without calling decode.
        val raw = prefs.getString(KEY_STATE_JSON, null) ?: return PersistedBrowserState()
        // runCatching catches any exception from decode, including JSONException from unparseable
        // text, so corrupt data gives a default state. The bad string stays stored until the next
        // saveState replaces it.
        return runCatching { decode(raw) }.getOrDefault(PersistedBrowserState())
    }

    override fun saveState(state: PersistedBrowserState) {
        // Each save replaces the entire document; apply updates memory at once and writes to disk
        // in the background.
        prefs.edit().putString(KEY_STATE_JSON, encode(state)).apply()
    }

    companion object {
        /**
         * These strings locate existing data, so changing either makes loadState stop finding
         * previously saved state.
         */
        private const val PREFS_NAME = "rembrowse_state_v1"
        private const val KEY_STATE_JSON = "browser_state_json"

        internal fun encode(state: PersistedBrowserState): String {
            val json = JSONObject()
            // Enums are stored by name; decode maps them back through fromNameOrDefault.
            json.put("layoutMode", state.layoutMode.name)
            // Converted to Double so the double overload of put is used; decode reads them with
            // optDouble and narrows back to Float.
            json.put("splitHorizontal", state.splitRatios.horizontal.toDouble())
            json.put("splitVertical", state.splitRatios.vertical.toDouble())
            json.put("activePaneIndex", state.activePaneIndex)
            val tabsJson = JSONArray()
            // Tabs are written in list order, and decode rebuilds them in the same order.
            state.tabs.forEach { tab ->
                tabsJson.put(
                    JSONObject()
                        .put("id", tab.id)
                        .put("url", tab.url)
                        .put("title", tab.title)
                        .put("desktopMode", tab.desktopMode)
                )
            }
            json.put("tabs", tabsJson)
            val paneIds = JSONArray()
            // Pane tab ids are a flat string array in pane order.
            state.paneTabIds.forEach { paneIds.put(it) }
            json.put("paneTabIds", paneIds)
            // Persist the optional split tree when present.
            state.layout?.let { json.put("layout", encodeLayout(it)) }
            val bookmarksJson = JSONArray()
            state.bookmarks.forEach { bookmark ->
                bookmarksJson.put(
                    JSONObject()
                        .put("id", bookmark.id)
                        .put("title", bookmark.title)
                        .put("url", bookmark.url)
                        .put("createdAtMillis", bookmark.createdAtMillis)
                )
            }
            json.put("bookmarks", bookmarksJson)
            // enhancedPrivacy is stored under the key "enhancedTrackingProtection", and decode
            // reads that same key, so both places must change together.
            val settingsJson = JSONObject()
                .put("useDarkTheme", state.settings.useDarkTheme)
                .put("accent", state.settings.accent.name)
                .put("searchEngine", state.settings.searchEngine.name)
                .put("enhancedTrackingProtection", state.settings.enhancedPrivacy)
                .put("restoreTabsOnStartup", state.settings.restoreTabsOnStartup)
                .put("openNewTabsNextToCurrent", state.settings.openNewTabsNextToCurrent)
                .put("desktopSiteByDefault", state.settings.desktopSiteByDefault)
                .put("askBeforeDownloading", state.settings.askBeforeDownloading)
                .put("keepHistory", state.settings.keepHistory)
                .put("pageRendering", state.settings.pageRendering.name)
                .put("swipeNavigation", state.settings.swipeNavigation)
                .put("reverseSwipeDirection", state.settings.reverseSwipeDirection)
            json.put("settings", settingsJson)
            return json.toString()
        }

        @Throws(JSONException::class)
        internal fun decode(raw: String): PersistedBrowserState {
            val json = JSONObject(raw)
            // A missing layoutMode reads as an empty string, which is handed to fromNameOrDefault.
            val layoutMode = LayoutMode.fromNameOrDefault(json.optString("layoutMode", ""))
            // Missing ratios default to 0.5 each, and the pair is passed through clamped() before
            // use.
            val ratios = SplitRatios(
                horizontal = json.optDouble("splitHorizontal", 0.5).toFloat(),
                vertical = json.optDouble("splitVertical", 0.5).toFloat()
            ).clamped()

            // Defensive restore: drop entries without a valid string id, fall back to a
            // neutral url/title, and keep the active index non-negative.
            val tabsArray = json.optJSONArray("tabs")
            val tabs = buildList {
                if (tabsArray != null) {
                    for (i in 0 until tabsArray.length()) {
                        // Non-object entries are skipped, and so is any tab with a missing or
                        // blank id. For example, [{"id":""},{"id":"a"}] restores only tab "a",
                        // with url about:blank, an empty title and desktopMode true.
                        val entry = tabsArray.optJSONObject(i) ?: continue
                        val id = entry.optString("id", "").takeIf { it.isNotBlank() } ?: continue
                        add(
                            BrowserTab(
                                id = id,
                                url = entry.optString("url", "about:blank"),
                                title = entry.optString("title", ""),
                                desktopMode = entry.optBoolean("desktopMode", true)
                            )
                        )
                    }
                }
            }
            val paneIds = buildList {
                val array = json.optJSONArray("paneTabIds")
                if (array != null) {
                    for (i in 0 until array.length()) {
                        // Blank or non-string-convertible entries are dropped, so this list can be
                        // shorter than the saved one; ids are not checked against the restored
                        // tabs.
                        val id = array.optString(i, "")
                        if (id.isNotBlank()) add(id)
                    }
                }
            }

            val bookmarksArray = json.optJSONArray("bookmarks")
            val bookmarks = buildList {
                if (bookmarksArray != null) {
                    for (i in 0 until bookmarksArray.length()) {
                        val entry = bookmarksArray.optJSONObject(i) ?: continue
                        // A bookmark needs both a non-blank id and a non-blank url. Its title
                        // falls back to the url and its createdAtMillis to 0.
                        val id = entry.optString("id", "").takeIf { it.isNotBlank() } ?: continue
                        val url = entry.optString("url", "").takeIf { it.isNotBlank() } ?: continue
                        add(
                            BookmarkItem(
                                id = id,
                                title = entry.optString("title", url),
                                url = url,
                                createdAtMillis = entry.optLong("createdAtMillis", 0L)
                            )
                        )
                    }
                }
            }

            val settingsJson = json.optJSONObject("settings")
            // The boolean settings are each read against a fresh default instance, so a partial
            // settings object restores what it has and defaults the rest.
            val defaults = BrowserSettings()
            // With no settings object at all, every setting takes its default value.
            val settings = if (settingsJson == null) {
                BrowserSettings()
            } else {
                BrowserSettings(
                    useDarkTheme = settingsJson.optBoolean("useDarkTheme", defaults.useDarkTheme),
                    accent = AccentColor.fromNameOrDefault(settingsJson.optString("accent", "")),
                    searchEngine = SearchEngine.fromNameOrDefault(settingsJson.optString("searchEngine", "")),
                    enhancedPrivacy = settingsJson.optBoolean("enhancedTrackingProtection", defaults.enhancedPrivacy),
                    restoreTabsOnStartup = settingsJson.optBoolean("restoreTabsOnStartup", defaults.restoreTabsOnStartup),
                    openNewTabsNextToCurrent = settingsJson.optBoolean(
                        "openNewTabsNextToCurrent",
                        defaults.openNewTabsNextToCurrent
                    ),
                    desktopSiteByDefault = settingsJson.optBoolean("desktopSiteByDefault", defaults.desktopSiteByDefault),
                    askBeforeDownloading = settingsJson.optBoolean("askBeforeDownloading", defaults.askBeforeDownloading),
                    keepHistory = settingsJson.optBoolean("keepHistory", defaults.keepHistory),
                    pageRendering = PageRendering.fromNameOrDefault(settingsJson.optString("pageRendering", "")),
                    swipeNavigation = settingsJson.optBoolean("swipeNavigation", defaults.swipeNavigation),
                    reverseSwipeDirection = settingsJson.optBoolean(
                        "reverseSwipeDirection",
                        defaults.reverseSwipeDirection
                    )
                )
            }

            // With no layout key the tree is null. With a malformed one, decodeLayout returns
            // null, so the whole tree is discarded rather than partly restored.
            val layout = json.optJSONObject("layout")?.let { decodeLayout(it, 0) }

            return PersistedBrowserState(
                layoutMode = layoutMode,
                splitRatios = ratios,
                tabs = tabs,
                paneTabIds = paneIds,
                activePaneIndex = json.optInt("activePaneIndex", 0).coerceAtLeast(0),
                bookmarks = bookmarks,
                settings = settings,
                layout = layout
            )
        }

        /**
         * Leaves serialise as {"tab": id}. Splits store the orientation name, the ratio and both
         * children, recursing with no depth limit.
         */
        @Throws(JSONException::class)
        private fun encodeLayout(node: PaneNode): JSONObject = when (node) {
            is PaneNode.Leaf -> JSONObject().put("tab", node.tabId)
            is PaneNode.Split -> JSONObject()
                .put("split", node.orientation.name)
                .put("ratio", node.ratio.toDouble())
                .put("first", encodeLayout(node.first))
                .put("second", encodeLayout(node.second))
        }

        // Defensive restore of the optional split tree. Returns null for anything
        // malformed or with an unreadable leaf; depth-bounded to keep recursion finite.
        private fun decodeLayout(node: JSONObject, depth: Int): PaneNode? {
            // The root is depth 0, so nodes at depths 0 through 8 are accepted. A tree that
            // reaches depth 9 makes this call return null, and that null propagates up so the
            // entire saved tree is dropped on load.
            if (depth > 8) return null
            // The leaf check runs first, so a node carrying both "tab" and "split" is read as a
            // leaf.
            node.optString("tab", "").takeIf { it.isNotBlank() }
                ?.let { return PaneNode.Leaf(it) }
            // The orientation must match an enum name exactly; an absent or unknown value makes
            // the node invalid.
            val orientation = SplitOrientation.entries.firstOrNull {
                it.name == node.optString("split", "")
            } ?: return null
            // A missing ratio defaults to 0.5 before clampRatio. A missing or invalid child
            // returns null from this Split, which also invalidates every ancestor.
            return PaneNode.Split(
                orientation = orientation,
                ratio = PaneNode.clampRatio(node.optDouble("ratio", 0.5).toFloat()),
                first = node.optJSONObject("first")?.let { decodeLayout(it, depth + 1) } ?: return null,
                second = node.optJSONObject("second")?.let { decodeLayout(it, depth + 1) } ?: return null
            )
        }
    }
}
