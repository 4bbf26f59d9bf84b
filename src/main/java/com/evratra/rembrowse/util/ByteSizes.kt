package com.evratra.rembrowse.util

import java.util.Locale

/** Human-readable byte counts for the downloads UI (binary units). */
object ByteSizes {

    private val UNITS = listOf("KB", "MB", "GB", "TB")

    /** "812 B", "1.4 KB", "230 MB", …; "" when [bytes] is negative (unknown). */
    fun format(bytes: Long): String {
        if (bytes < 0L) return ""
        if (bytes < 1024L) return "$bytes B"
        var value = bytes.toDouble()
        // Starts below KB. Here bytes is at least 1024, so the loop always runs at least once and
        // unit ends at 0 or more.
        var unit = -1
        while (value >= 1024.0 && unit < UNITS.lastIndex) {
            value /= 1024.0
            unit++
        }
        // Example: 1536 bytes gives 1.5 and "1.5 KB". Values of 100 and over drop the decimal.
        return if (value >= 100.0) {
            String.format(Locale.US, "%.0f %s", value, UNITS[unit])
        } else {
            String.format(Locale.US, "%.1f %s", value, UNITS[unit])
        }
    }
}
