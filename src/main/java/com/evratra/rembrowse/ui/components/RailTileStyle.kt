/*
 * Picks among three drawing styles for a rail entry; the enum is internal, so it is visible
 * only within this module.
 */
package com.evratra.rembrowse.ui.components

/**
 * How a rail tile entry is drawn: a `Button`, an open `Tab`, or a `Pinned` site.
 */
internal enum class RailTileStyle {
    Button,
    Tab,
    Pinned,
}
