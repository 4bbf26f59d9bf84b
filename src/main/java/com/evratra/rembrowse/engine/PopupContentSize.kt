package com.evratra.rembrowse.engine

import org.json.JSONObject

/**
 * A popup's report of its content size, sent as a `popupSize` message.
 *
 * [parse] accepts only a JSON object with a non-blank `extensionId` and a width and
 * height each within 1..10000; anything else gives null.
 */
data class PopupContentSize(val extensionId: String, val width: Int, val height: Int) {
    companion object {
        fun parse(message: Any?): PopupContentSize? {
            val json = message as? JSONObject ?: return null
            // optString gives an empty string when type is missing, so such a message is rejected
            // too.
            if (json.optString("type") != "popupSize") return null
            val id = json.optString("extensionId")
            if (id.isBlank()) return null
            // A missing or non-numeric value falls back to -1 and fails the range check. Fractions
            // are truncated, so 300.7 becomes 300.
            val width = json.optInt("width", -1)
            val height = json.optInt("height", -1)
            if (width !in 1..10000 || height !in 1..10000) return null
            return PopupContentSize(id, width, height)
        }
    }
}
