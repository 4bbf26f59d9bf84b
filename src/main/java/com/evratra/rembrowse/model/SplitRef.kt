package com.evratra.rembrowse.model

/** A split's tree path, orientation and ratio. */
data class SplitRef(val path: String, val orientation: SplitOrientation, val ratio: Float)
