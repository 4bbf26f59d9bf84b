package com.evratra.rembrowse.engine

import com.evratra.rembrowse.model.ExtensionInstallPrompt
import com.evratra.rembrowse.model.ExtensionPopupState
import com.evratra.rembrowse.model.InstalledExtension
import kotlinx.coroutines.flow.StateFlow

/**
 * The StateFlows expose current values; the suspending methods report through their Result.
 */
interface ExtensionManager {
    val activePopup: StateFlow<ExtensionPopupState?>

    val installedExtensions: StateFlow<List<InstalledExtension>>

    val pendingPrompt: StateFlow<ExtensionInstallPrompt?>

    fun dismissPopup()

    fun dismissPrompt(allowed: Boolean)

    /**
     * Installs from a user-given uri, unlike installTrusted, which takes a download url and the
     * id it must install.
     */
    suspend fun installFromUri(uri: String): Result<InstalledExtension>

    suspend fun installTrusted(uri: String, expectedId: String): Result<InstalledExtension>

    suspend fun refreshInstalled(): Result<List<InstalledExtension>>

    suspend fun setEnabled(extensionId: String, enabled: Boolean): Result<Unit>

    fun triggerBrowserAction(extensionId: String)

    suspend fun uninstall(extensionId: String): Result<Unit>
}
