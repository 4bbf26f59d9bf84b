package com.evratra.rembrowse

import android.content.ClipData
import android.content.ClipboardManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.evratra.rembrowse.model.SshAuthMethod
import com.evratra.rembrowse.model.SshHost
import com.evratra.rembrowse.terminal.TerminalScreenView
import com.evratra.rembrowse.terminal.TerminalStatus
import com.evratra.rembrowse.terminal.loopbackSshServer
import com.evratra.rembrowse.terminal.registerSandboxKeyProviders
import com.evratra.rembrowse.terminal.screenText
import com.evratra.rembrowse.viewmodel.HolderTest
import com.evratra.rembrowse.viewmodel.await
import com.evratra.rembrowse.viewmodel.awaitTrue
import java.security.PublicKey
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The terminal from MainActivity against an SSH server on loopback: keys from Settings, the screen's right-click menu and finger taps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-mdpi")
class TerminalJobsTest : HolderTest() {
    /**
     * The empty rule launches no activity of its own; ActivityScenario launches MainActivity, and
     * the rule then queries that activity's Compose hierarchy.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The server's key check reads this list each time someone signs in, so a key added partway
     * through the test is accepted by the next connection.
     */
    private val authorized = ArrayList<PublicKey>()
    /**
     * The first check rejects every attempt, so sign-in can only succeed through the second, which
     * accepts user bob with a key that KeyUtils.compareKeys finds equal to one in authorized.
     */
    private val server = loopbackSshServer({ _, _, _ -> false }, { user, key, _ -> user == "bob" && authorized.any { KeyUtils.compareKeys(it, key) } })
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * The tab present right after launch; stop() keeps it and closes every other tab.
     */
    private lateinit var firstTab: String

    @Before
    fun startActivity() {
        registerSandboxKeyProviders()
        // onActivity captures the launched instance so the test can reach its holder and window
        // directly.
        scenario = ActivityScenario.launch(MainActivity::class.java).apply { onActivity { activity = it } }
        // activeTabId is nullable, so the test waits for a value instead of reading it once.
        firstTab = await("the first tab") { activity.holder.browser.uiState.value.activeTabId }
    }

    @After
    fun stop() {
        // The app's preferences outlive this test in the sandbox, where the key's secret can't be read: the tabs it opened go.
        val browser = activity.holder.browser
        // This also closes the terminal tab that the test opened through openAddress.
        browser.uiState.value.tabs.filter { it.id != firstTab }.forEach { browser.closeTab(it.id) }
        activity.holder.terminal.uiState.value.hosts.forEach { activity.holder.terminal.deleteHost(it.id) }
        scenario.close()
        server.stop(true)
    }

    /**
     * The unmerged tree is searched so that tags on nodes merged into a clickable parent can still
     * be found.
     */
    private fun tag(tag: String) = compose.onNodeWithTag(tag, useUnmergedTree = true)

    /**
     * Focuses the omnibox, replaces its whole text and sends the IME action. Waiting for idle
     * afterwards lets the navigation recompose before the next node lookup.
     */
    private fun openAddress(address: String) {
        tag("omnibox_input").performClick()
        tag("omnibox_input").performTextReplacement(address)
        tag("omnibox_input").performImeAction()
        compose.waitForIdle()
    }

    /**
     * Depth-first search of the view tree that returns the first TerminalScreenView, or null when
     * none exists; the terminal is reached as a View, not through Compose semantics tags.
     */
    private fun findScreen(v: View): TerminalScreenView? =
        v as? TerminalScreenView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findScreen(g.getChildAt(it)) } }

    @Test
    fun generatedKeySignsInThenRightClickPastesAndATapShowsTheKeyboard() {
        tag("more_button").performClick()
        tag("menu_settings").performClick()
        tag("settings_section_terminal").performClick()
        tag("terminal_key_name").performScrollTo().performTextInput("laptop")
        tag("terminal_generate_key").performClick()
        // singleOrNull keeps returning null while no key exists yet, so this waits for exactly one
        // key.
        val key = await("the key") { activity.holder.terminal.uiState.value.keys.singleOrNull() }
        // The row shows the public key line, to put into the server's authorized_keys.
        compose.onNodeWithText(key.publicKey).performScrollTo()
        // Turns the authorized_keys-style line into a PublicKey. With the FAILING fallback, a key
        // type the entry can't resolve itself raises an error instead of giving null.
        authorized += AuthorizedKeyEntry.parseAuthorizedKeyEntry(key.publicKey).resolvePublicKey(null, PublicKeyEntryResolver.FAILING)

        // A key-authenticated host for user bob at the server's loopback port; the returned host
        // supplies the id used in the address.
        val host = activity.holder.terminal.saveHost(SshHost("", "box", "127.0.0.1", server.port, "bob", SshAuthMethod.KEY, key.id), null, false)
        openAddress("rem://terminal/host/${host.id}")
        // fetchSemanticsNodes returns an empty list until a node with the text Trust exists, so
        // firstOrNull stays null until the host key question is shown.
        await("the host key question") { compose.onAllNodesWithText("Trust").fetchSemanticsNodes().firstOrNull() }
        tag("terminal_host_key_trust").performClick()
        // Sessions are keyed by tab id; after openAddress the active tab is the terminal tab.
        val session = activity.holder.terminal.session(activity.holder.browser.uiState.value.activeTabId!!)
        // Connected alone doesn't show the shell is ready; a dollar sign on screen means a prompt
        // has been drawn.
        awaitTrue("signed in with the key") { session.status.value is TerminalStatus.Connected && "$" in screenText(session) }

        // A right click (no mouse tracking) opens the screen's menu; Paste types the clipboard into the shell.
        val screen = findScreen(activity.window.decorView)!!
        // Events sent to the activity use window coordinates, so the view's window position plus
        // 40 px puts the click inside the terminal.
        val at = IntArray(2).also(screen::getLocationInWindow)
        val mouse = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }
        val coords = MotionEvent.PointerCoords().apply { x = at[0] + 40f; y = at[1] + 40f }
        val now = SystemClock.uptimeMillis()
        // Down and up share one timestamp and position. Only the down carries BUTTON_SECONDARY,
        // because the button is released by the up.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, arrayOf(mouse), arrayOf(coords), 0,
                if (action == MotionEvent.ACTION_DOWN) MotionEvent.BUTTON_SECONDARY else 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0))
        }
        compose.waitForIdle()
        tag("terminal_context_menu").assertExists()
        compose.onAllNodesWithText("Copy").assertCountEquals(0) // nothing selected
        // The clip label is only a label; Paste reads the clip's text.
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", "pasted words"))
        compose.onNodeWithText("Paste").performClick()
        // The shell echoes what it receives, so the words showing up on screen mean the paste
        // reached the remote side.
        awaitTrue("the pasted text's echo") { "pasted words" in screenText(session) }

        // A finger tap that wobbles by half a pixel is still a tap: the screen asks for the soft keyboard.
        val ime = activity.getSystemService(InputMethodManager::class.java)!!
        // The keyboard is hidden first so that a visible keyboard afterwards can only come from
        // the tap.
        ime.hideSoftInputFromWindow(screen.windowToken, 0)
        val finger = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_FINGER }
        // Down, move and up, with the last two shifted half a pixel down from where the finger
        // went down.
        for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.5f)) {
            val touched = MotionEvent.PointerCoords().apply { x = coords.x; y = coords.y + dy }
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, arrayOf(finger), arrayOf(touched), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        }
        // Robolectric's shadow records showSoftInput calls, so this is true only if the tap asked
        // for the keyboard.
        assertTrue(shadowOf(ime).isSoftInputVisible)
    }
}
