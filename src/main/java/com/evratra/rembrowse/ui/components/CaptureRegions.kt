/*
 * Builds a tab's pane region string by prefixing the tab id, so tab "3" yields "pane:3".
 */
package com.evratra.rembrowse.ui.components

object CaptureRegions {
    fun pane(tabId: String): String = "pane:" + tabId
}
