package com.evratra.rembrowse.data

import java.io.IOException

/** Thrown when a downloaded update fails its integrity check. */
class UpdateIntegrityException(message: String) : IOException(message)
