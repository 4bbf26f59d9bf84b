/*
 * Gives a link-open request value equality: two are equal exactly when url and foreground flag
 * both match, with hash and text to match.
 */
package com.evratra.rembrowse.engine

/**
 * A link to open, and whether its tab should come to the foreground.
 */
class LinkOpenRequest(val url: String, val inForeground: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkOpenRequest) return false
        if (url != other.url) return false
        return inForeground == other.inForeground
    }

    /**
     * Requests for one url differ only in the flag's hash, 1231 for true and 1237 for false.
     */
    override fun hashCode(): Int = url.hashCode() * 31 + inForeground.hashCode()

    override fun toString(): String = "LinkOpenRequest(url=$url, inForeground=$inForeground)"
}
