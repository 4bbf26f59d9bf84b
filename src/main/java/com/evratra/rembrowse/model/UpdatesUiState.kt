/*
 * Holds the updates screen state: the update status, the auto-check flag, the last check time and
 * a pending notice or message.
 */
package com.evratra.rembrowse.model

import com.evratra.rembrowse.data.AvailableUpdate

data class UpdatesUiState(
    val status: UpdateStatus = UpdateStatus.Idle,
    val checkAutomatically: Boolean = true,
    val lastCheckedMillis: Long? = null,
    val notice: AvailableUpdate? = null,
    val message: String? = null,
)
