package com.evratra.rembrowse.data

import java.io.File

/**
 * Installing needs canInstallPackages; install reports an InstallOutcome instead of throwing.
 */
interface UpdateInstaller {
    fun canInstallPackages(): Boolean

    fun install(apk: File, update: AvailableUpdate): InstallOutcome
}

/** What became of an install request. */
sealed interface InstallOutcome {
    /** Android's installer was opened. */
    data object Started : InstallOutcome

    /** The user must first allow this app to install packages. */
    data object PermissionNeeded : InstallOutcome

    /** The download was refused; message says why. */
    data class Rejected(val message: String) : InstallOutcome
}
