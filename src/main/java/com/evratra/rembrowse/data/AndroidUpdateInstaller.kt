/*
 * Vets a downloaded APK against the running app and, if it passes, launches the system package
 * installer on it. The install checks run in a fixed order: the archive must parse, carry this
 * app's package name, have a higher long version code, and be signed by every current signer of
 * the installed copy. The first failing check returns Rejected with a user-facing message. Without
 * install permission, it opens the unknown-sources settings screen and returns PermissionNeeded
 * instead of launching the installer. Signers are compared as sets of SHA-256 hex digests of the
 * certificate bytes.
 */
package com.evratra.rembrowse.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.security.MessageDigest

/** Checks a downloaded APK against the installed app and hands it to Android's installer. */
@Suppress("DEPRECATION") // GET_SIGNATURES and PackageInfo.signatures are deprecated.
class AndroidUpdateInstaller(context: Context) : UpdateInstaller {

    // The application context, so no activity is held.
    private val context = context.applicationContext

    override fun canInstallPackages(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    override fun install(apk: File, update: AvailableUpdate): InstallOutcome {
        val manager = context.packageManager
        val downloaded = archiveInfo(manager, apk)
            ?: return InstallOutcome.Rejected("The download isn't an app Android can install.")
        if (downloaded.packageName != context.packageName) {
            return InstallOutcome.Rejected("The download isn't RemBrowse.")
        }

        val installed = installedInfo(manager)
        // This check runs only when the installed copy could be read, and equal codes fail too:
        // 120 over an installed 120 is rejected, while 121 passes.
        if (installed != null &&
            PackageInfoCompat.getLongVersionCode(downloaded) <= PackageInfoCompat.getLongVersionCode(installed)
        ) {
            return InstallOutcome.Rejected("The download isn't newer than the RemBrowse you have.")
        }
        // Every current signer of the installed copy must be among the download's signers.
        if (installed != null && !sameDeveloper(installed, downloaded)) {
            return InstallOutcome.Rejected(
                "This update is signed with a different key than the RemBrowse you have, so Android won't install it over your copy."
            )
        }

        if (!canInstallPackages()) {
            val openSettings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return try {
                context.startActivity(openSettings)
                InstallOutcome.PermissionNeeded
            } catch (e: ActivityNotFoundException) {
                // No settings screen to send the user to.
                Log.w(TAG, "No screen to allow installing apps", e)
                InstallOutcome.Rejected("Allow RemBrowse to install apps in Android's settings, then try again.")
            }
        }

        // The authority must match a FileProvider declared for this package, and the APK must lie
        // under one of its paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.downloads",
            apk
        )
        // NEW_TASK is needed because the application context is not an activity, and the read
        // grant lets the installer open the content URI.
        val launchInstaller = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, PACKAGE_ARCHIVE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            context.startActivity(launchInstaller)
            InstallOutcome.Started
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No installer for ${update.versionName}", e)
            InstallOutcome.Rejected("This device has no app installer that RemBrowse can open.")
        }
    }

    /**
     * A parse failure, whether thrown or returned as null, ends as null, which install reports as
     * not installable.
     */
    private fun archiveInfo(manager: PackageManager, file: File): PackageInfo? =
        runCatching { manager.getPackageArchiveInfo(file.path, SIGNER_FLAGS) }.getOrNull()

    private fun installedInfo(manager: PackageManager): PackageInfo? =
        // getPackageInfo throws if the package can't be looked up.
        runCatching { manager.getPackageInfo(context.packageName, SIGNER_FLAGS) }.getOrNull()

    private fun sameDeveloper(installed: PackageInfo, downloaded: PackageInfo): Boolean {
        // Signers that can't be read on either side don't block the install.
        val current = currentSigners(installed) ?: return true
        val proposed = allSigners(downloaded) ?: return true
        // For example, if the installed copy's current signer is {A} and the download is signed by
        // B with A in its rotation history, proposed is {B, A}, which contains {A}, so a rotated
        // key passes.
        return proposed.containsAll(current)
    }

    /**
     * Gathers everything the download vouches for: on P and later, its content signers plus the
     * whole certificate history; otherwise, the legacy signatures array.
     */
    private fun allSigners(info: PackageInfo): Set<String>? {
        val signingInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo else null
        val all = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && signingInfo != null) {
            signingInfo.apkContentsSigners.orEmpty().toList() + signingInfo.signingCertificateHistory.orEmpty().toList()
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.toList()
        }
        return all?.let(::digests)
    }

    /**
     * With several signers, all of them count as current; with one, only the newest history entry
     * counts, so older rotated-out keys aren't required.
     */
    private fun currentSigners(info: PackageInfo): Set<String>? {
        val signingInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo else null
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && signingInfo != null) {
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners?.toList()
            else signingInfo.signingCertificateHistory?.lastOrNull()?.let { listOf(it) }
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.toList()
        }
        return current?.let(::digests)
    }

    /**
     * An empty list yields null rather than an empty set, so sameDeveloper treats it as unreadable
     * and allows the install, and the set drops duplicate certificates.
     */
    private fun digests(signers: List<Signature>): Set<String>? {
        if (signers.isEmpty()) return null
        return signers.mapTo(linkedSetOf()) { signer ->
            MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
                .joinToString(separator = "") { "%02x".format(it) }
        }
    }

    private companion object {
        private const val TAG = "UpdateInstaller"
        private val PACKAGE_ARCHIVE = "application/vnd.android.package-archive"

        // Legacy signatures everywhere, plus the signing certificates from P on.
        private val SIGNER_FLAGS =
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES or
                /**
                 * GET_SIGNING_CERTIFICATES exists only from P on, so older devices get the legacy
                 * flag alone.
                 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0
    }
}
