package com.evratra.rembrowse.data

/** One downloadable APK: its file name, its size in bytes and its SHA-256. */
data class UpdateApk(val file: String, val size: Long, val sha256: String)
