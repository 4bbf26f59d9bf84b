package com.evratra.rembrowse.model

enum class SettingsSection(val path: String, val label: String) {
    APPEARANCE("appearance", "Appearance"),
    SEARCH("search", "Search"),
    TABS("tabs", "Tabs"),
    PRIVACY("privacy", "Privacy"),
    SITE_PERMISSIONS("permissions", "Site permissions"),
    HISTORY("history", "History"),
    DOWNLOADS("downloads", "Downloads"),
    EXTENSIONS("extensions", "Extensions"),
    TERMINAL("terminal", "Terminal"),
    ABOUT("about", "About");

    val url: String get() = "rem://settings/$path"

    companion object {
        fun fromUrl(url: String): SettingsSection {
            val trimmed = url.trim().lowercase()
            val tail = trimmed.removePrefix("rem://settings").trim('/')
            val segment = tail.substringBefore('/')
            return entries.firstOrNull { it.path == segment } ?: APPEARANCE
        }
    }
}
