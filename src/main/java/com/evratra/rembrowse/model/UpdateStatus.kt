/*
 * Models the update flow as a sealed set of states, running from idle and checking through
 * download progress to an installable file, or to a failure that may keep the update.
 */
package com.evratra.rembrowse.model

import com.evratra.rembrowse.data.AvailableUpdate
import java.io.File

sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data object UpToDate : UpdateStatus
    data class Available(val update: AvailableUpdate) : UpdateStatus
    data class Downloading(val update: AvailableUpdate, val receivedBytes: Long) : UpdateStatus {
        val fraction: Float
            get() {
                val total = update.size
                // Progress is clamped to the range 0 to 1, and it is 0 whenever the update size is
                // not positive.
                return if (total > 0L) (receivedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
            }
    }
    data class ReadyToInstall(val update: AvailableUpdate, val file: File) : UpdateStatus
    data class Failed(val message: String, val update: AvailableUpdate? = null) : UpdateStatus
}
