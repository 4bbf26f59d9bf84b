/*
 * Holds a named paper size: its width and height in points, plus a metric flag.
 */
package com.evratra.rembrowse.ui.components

internal class NamedPaper(val name: String, val widthPt: Float, val heightPt: Float, val metric: Boolean)
