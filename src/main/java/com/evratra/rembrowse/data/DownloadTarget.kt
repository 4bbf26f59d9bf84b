package com.evratra.rembrowse.data

import java.io.IOException
import java.io.OutputStream

/**
 * Output is written through openOutput, then kept with commit or dropped with discard.
 */
interface DownloadTarget {
    fun commit(): String

    fun discard()

    val fileName: String

    @Throws(IOException::class)
    fun openOutput(): OutputStream
}
