package com.evratra.rembrowse.viewmodel

/**
 * Clock source used by [BrowserViewModel]; returns [System.currentTimeMillis].
 */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, so it can jump backwards when the system clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
