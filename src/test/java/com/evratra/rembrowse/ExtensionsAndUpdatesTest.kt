/*
 * Drives MainActivity under Robolectric against the servers from LocalServers, covering catalogue
 * browsing and search, installs from the catalogue, a link and a local file, enabling, disabling
 * and removal, and the self-update download, hash check and refusal. Every test goes through
 * withActivity, which starts the shared lazy servers and registers the key store provider before
 * launching the activity. The imported await helper is used as a poll that ends when its lambda
 * gives non-null and returns that value, so conditions are written with takeIf or as? to give null
 * until they hold. The two ExtensionsViewModel extensions read uiState and accept the on-screen
 * install prompt.
 */
package com.evratra.rembrowse

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.evratra.rembrowse.data.SharedPrefsUpdatePreferences
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.UpdateStatus
import com.evratra.rembrowse.stubs.servers.LocalServers
import com.evratra.rembrowse.viewmodel.ExtensionsViewModel
import com.evratra.rembrowse.viewmodel.await
import java.io.File
import java.net.URL
import java.security.Security
import keystore.standin.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The extensions catalogue and self-updates from MainActivity, against the local replacement servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h768dp-mdpi")
class ExtensionsAndUpdatesTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        // Lazy in the companion object, so the servers start on first use and are shared by every
        // test in this class. Files changed on them must be put back, as updates does.
        val servers by lazy { LocalServers.start() }
    }

    /** Starts the servers, then MainActivity, as the start command does. */
    private fun withActivity(block: (MainActivity) -> Unit) {
        // Reading the property forces the lazy start, so the servers are up before MainActivity
        // does its first-start work.
        servers
        Security.removeProvider("AndroidKeyStore") // another sandbox's copy can't read this one's classes
        // Removing the old provider first matters because Security.addProvider does nothing when a
        // provider with the same name is already registered.
        Security.addProvider(AndroidKeyStoreStandIn())
        // use closes the scenario after the block runs, which ends the activity.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: MainActivity
            // onActivity runs on the main thread; the captured reference is then used from the
            // test thread.
            scenario.onActivity { activity = it }
            block(activity)
        }
    }

    /**
     * Gives null when the id isn't installed, which keeps an await waiting.
     */
    private fun ExtensionsViewModel.installed(id: String) = uiState.value.installedExtensions.find { it.id == id }

    /** Accepts the install prompt on screen and waits for [id] to be listed. */
    private fun ExtensionsViewModel.acceptPromptFor(id: String, name: String) {
        // Waits for the view model's pending prompt before looking for the dialog, so the node
        // queries don't run before it is composed.
        await("the install prompt") { uiState.value.pendingPrompt }
        compose.onNodeWithText("Add $name?").assertIsDisplayed()
        // Matches only a node inside a dialog, so an "Add" text elsewhere on screen can't make the
        // match ambiguous.
        compose.onNode(hasText("Add") and hasAnyAncestor(isDialog())).performClick()
        await("$id to be listed") { installed(id) }
    }

    @Test
    fun catalogueAndInstalls() = withActivity { activity ->
        val ext = activity.holder.extensions
        // First start installs the default ad blocker from the catalogue.
        await("the default ad blocker") { ext.installed("uBlock0@raymondhill.net") }

        activity.holder.browser.openSettings(SettingsSection.EXTENSIONS)
        compose.waitForIdle()
        compose.onNodeWithTag("extensions_tab_discover_amo").performClick()
        // takeIf turns an empty list into null, so the wait lasts until the featured list has
        // arrived.
        await("the featured list") { ext.uiState.value.catalogAddons.takeIf { it.isNotEmpty() } }
        compose.onNodeWithText("AdGuard AdBlocker").assertIsDisplayed()
        compose.onNodeWithTag("extensions_search").performTextInput("dark reader")
        compose.onNodeWithTag("extensions_search").performImeAction()
        // singleOrNull gives null for zero or several results, so this waits until the search
        // results have replaced the featured list.
        await("search results") { ext.uiState.value.catalogAddons.singleOrNull()?.takeIf { it.name == "Dark Reader" } }
        // Lets the result row compose before it is found by its content description.
        compose.waitForIdle()

        compose.onNodeWithContentDescription("Add Dark Reader").performClick()
        ext.acceptPromptFor("addon@darkreader.org", "Dark Reader")
        await("the added notice") { ext.uiState.value.statusMessage?.takeIf { it == "Added Dark Reader 4.9.99" } }
        ext.setExtensionEnabled("addon@darkreader.org", false)
        await("disabled") { ext.installed("addon@darkreader.org")?.takeIf { !it.enabled } }
        ext.setExtensionEnabled("addon@darkreader.org", true)
        await("enabled") { ext.installed("addon@darkreader.org")?.takeIf { it.enabled } }
        ext.uninstallExtension("addon@darkreader.org")
        // true.takeIf turns the condition into a non-null value once the id is gone.
        await("removed") { true.takeIf { ext.installed("addon@darkreader.org") == null } }

        // From a link, and from a local file (what the file picker hands to the holder).
        ext.installFromUri(servers.catalogue.filesUrl + "privacy-badger17-2025.1.1.xpi")
        ext.acceptPromptFor("jid1-MnnxcxisBPnSXQ@jetpack", "Privacy Badger")
        // Copies the served package into the cache, so a file URI can be handed over as the file
        // picker would hand it.
        val local = File(app.cacheDir, "picked.xpi").apply {
            writeBytes(URL(servers.catalogue.filesUrl + "darkreader-4.9.99.xpi").readBytes())
        }
        activity.holder.installLocalExtension(Uri.fromFile(local))
        // The same id was uninstalled above, so the prompt appears and the install runs again.
        ext.acceptPromptFor("addon@darkreader.org", "Dark Reader")
        assertNull(ext.uiState.value.errorMessage)
    }

    @Test
    fun updates() = withActivity { activity ->
        val updates = activity.holder.updates
        // The automatic check at start finds 0.15.0 (36) and shows the notice.
        val notice = await("the update notice") { updates.uiState.value.notice }
        assertEquals(36, notice.versionCode)
        compose.onNodeWithTag("update_notice").assertIsDisplayed()
        // The path the download is expected to land on, built from the version code and the
        // notice's abi.
        val apk = File(app.cacheDir, "updates/RemBrowse-36-${notice.abi}.apk")
        val served = File(servers.updates.folder, "RemBrowse-0.15.0.apk")
        val pm = shadowOf(app.packageManager)
        // Registers, for that download path, the package info read from the served file, so the
        // archive lookup on the downloaded file finds a package.
        pm.setPackageArchiveInfo(apk.path, app.packageManager.getPackageArchiveInfo(served.path, 0))
        pm.setCanRequestPackageInstalls(true)

        // "Update now" downloads it, checks size and SHA-256, and hands it to Android's installer.
        compose.onNodeWithTag("update_notice_action").performClick()
        // nextStartedActivity gives null until an activity is started, so this waits for the
        // installer intent.
        val started = await("the installer") { shadowOf(app).nextStartedActivity }
        assertEquals("application/vnd.android.package-archive", started.type)
        assertTrue(updates.uiState.value.status is UpdateStatus.ReadyToInstall)
        assertTrue(apk.readBytes().contentEquals(served.readBytes()))

        // A file whose hash doesn't match update.json is refused.
        val good = served.readBytes()
        try {
            // Adds one to the last byte so the size stays the same and only the hash differs; for
            // example 0xFF wraps to 0x00 through toByte.
            served.writeBytes(good.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
            // checkNow does nothing until the install job has ended.
            await("the check") {
                (updates.uiState.value.status as? UpdateStatus.Available).also { if (it == null) updates.checkNow() }
            }
            updates.downloadAndInstall()
            // as? gives null until the status is Failed.
            val failed = await("the refusal") { updates.uiState.value.status as? UpdateStatus.Failed }
            assertTrue(failed.message, failed.message.contains("wasn't installed"))
            assertNull(shadowOf(app).nextStartedActivity)
        } finally {
            // Restores the served file for later tests, since the servers are shared.
            served.writeBytes(good)
        }
    }

    @Test
    fun noCheckAtStartWhenAutomaticChecksAreOff() {
        // Never checked, so a check would be due if automatic checks were on.
        SharedPrefsUpdatePreferences(app).apply { checkAutomatically = false; lastCheckedMillis = null }
        withActivity { activity ->
            val updates = activity.holder.updates
            // There is no event to wait for, so this idles the main looper in 50 rounds of about
            // 20 ms each and then checks that nothing happened.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertEquals(UpdateStatus.Idle, updates.uiState.value.status)
            assertNull(updates.uiState.value.notice)
        }
    }
}
