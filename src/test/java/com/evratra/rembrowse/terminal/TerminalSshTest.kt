/*
 * Tests the terminal view model against an Apache SSHD server on loopback, connecting through
 * TrileadSshConnector; the server accepts alice with password "secret", or bob with any key in
 * authorized. Each test connects a tab and answers the session's status prompts in turn: host key
 * first, then a password when asked. While answering, it polls the session's status through
 * awaitTrue, which idles the main looper where postToMain posts. The server runs EchoShell, so
 * screenText can show that a typed command reached the remote side, and the shell's title reaches
 * the titles map. setUp registers the key providers before it builds the view model, and tearDown
 * closes the sessions, cancels the scope and then stops the server.
 */
package com.evratra.rembrowse.terminal

import android.os.Handler
import android.os.Looper
import com.evratra.rembrowse.data.KeystoreSecretStore
import com.evratra.rembrowse.data.SecretStore
import com.evratra.rembrowse.data.SharedPrefsTerminalStore
import com.evratra.rembrowse.model.SshAuthMethod
import com.evratra.rembrowse.model.SshHost
import com.evratra.rembrowse.model.TerminalTarget
import com.evratra.rembrowse.viewmodel.TerminalViewModel
import com.evratra.rembrowse.viewmodel.awaitTrue
import java.io.InputStream
import java.io.OutputStream
import java.security.PublicKey
import java.security.Security
import keystore.standin.AndroidKeyStoreStandIn
import net.i2p.crypto.eddsa.EdDSASecurityProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ShellFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The terminal wired as BrowserSessionHolder wires it, against an SSH server on loopback. */
@RunWith(RobolectricTestRunner::class)
class TerminalSshTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Main.immediate runs view-model coroutines on the main looper that waitFor idles, and
     * SupervisorJob keeps one failed child from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Filled by onTabTitleChanged, keyed by tab id.
     */
    private val titles = HashMap<String, String>()
    /**
     * The public keys the server accepts for bob; generatedEd25519KeySignsIn adds the one the view
     * model generates.
     */
    private val authorized = ArrayList<PublicKey>()
    /**
     * Gets a user name only when public-key authentication succeeds, so a test can tell that a key
     * and not a password signed it in.
     */
    private val signedInWithKey = ArrayList<String>()
    /**
     * Atomic because the server calls the password authenticator on its own threads while the test
     * thread reads the count.
     */
    private val passwordTries = java.util.concurrent.atomic.AtomicInteger()
    private lateinit var server: SshServer
    private lateinit var vm: TerminalViewModel

    @Before
    fun setUp() {
        registerSandboxKeyProviders()
        server = loopbackSshServer(
            { user, password, _ ->
                passwordTries.incrementAndGet()
                // Only the pair alice/secret passes; every call, passing or not, is counted first.
                user == "alice" && password == "secret"
            },
            { user, key, _ ->
                (user == "bob" && authorized.any { KeyUtils.compareKeys(it, key) }).also { if (it) signedInWithKey += user }
            },
        )
        // Status changes posted here run only when waitFor idles the main looper.
        val mainHandler = Handler(Looper.getMainLooper())
        vm = TerminalViewModel(
            store = SharedPrefsTerminalStore(app),
            secrets = KeystoreSecretStore(app),
            connector = TrileadSshConnector(),
            scope = scope,
            postToMain = { block -> mainHandler.post(block) },
            onTabTitleChanged = { tabId, title -> titles[tabId] = title },
        )
    }

    @After
    fun tearDown() {
        // Closes sessions while the scope that runs them is still active, and stops the server
        // only after that.
        vm.closeAll()
        scope.cancel()
        server.stop(true)
    }

    @Test
    fun passwordLoginTrustsTheHostKeyOnceAndRunsCommands() {
        val host = vm.saveHost(SshHost("", "box", "127.0.0.1", server.port, "alice"), null, false)
        vm.connect("t1", TerminalTarget.SavedHost(host.id))
        val session = vm.session("t1")

        // The first connection to this port has no remembered key, so the prompt reports the key
        // as not changed.
        val prompt = waitForStatus(session) { it is TerminalStatus.ConfirmingHostKey } as TerminalStatus.ConfirmingHostKey
        assertFalse(prompt.check.changed)
        session.answerHostKey(true)
        waitForStatus(session) { it is TerminalStatus.NeedsPassword }
        // rememberPassword = true is what later makes hasSavedPassword true and stores the
        // password under SecretStore.hostPassword(host.id).
        session.answerPassword("secret", rememberPassword = true)
        waitForStatus(session) { it is TerminalStatus.Connected }

        // The carriage return, not a newline, is what makes EchoShell run the line.
        session.sendInput("echo hi\r")
        waitFor { "ran: echo hi" in screenText(session) }
        // EchoShell's title escape at startup reaches the view model as the tab title "shell".
        assertEquals("shell", titles["t1"])
        // Known hosts are keyed as "host:port", so the random server port is part of the key.
        assertEquals(listOf("127.0.0.1:${server.port}"), vm.uiState.value.knownHosts.map { it.hostPort })
        assertEquals(prompt.check.fingerprint, vm.uiState.value.knownHosts.single().fingerprint)
        assertTrue(vm.hostById(host.id)!!.hasSavedPassword)
        assertEquals("secret", KeystoreSecretStore(app).get(SecretStore.hostPassword(host.id)))

        // A second tab finds the key remembered and the password saved: no prompt at all.
        vm.connect("t2", TerminalTarget.SavedHost(host.id))
        val again = vm.session("t2")
        // The assertion runs on every poll, so a prompt fails the test at once instead of timing
        // out.
        waitFor {
            val status = again.status.value
            assertFalse(status is TerminalStatus.ConfirmingHostKey || status is TerminalStatus.NeedsPassword)
            status is TerminalStatus.Connected
        }
    }

    @Test
    fun generatedEd25519KeySignsIn() {
        val key = vm.generateKey("laptop key")
        // Turns the view model's authorized_keys-format public key text into a PublicKey the
        // server's authenticator can compare against.
        authorized += AuthorizedKeyEntry.parseAuthorizedKeyEntry(key.publicKey).resolvePublicKey(null, PublicKeyEntryResolver.FAILING)
        // The view model's fingerprint uses the same format as KeyUtils.getFingerPrint.
        assertEquals(KeyUtils.getFingerPrint(authorized.single()), key.fingerprint)
        val host = vm.saveHost(SshHost("", "", "127.0.0.1", server.port, "bob", SshAuthMethod.KEY, key.id), null, false)

        vm.connect("t1", TerminalTarget.SavedHost(host.id))
        val session = vm.session("t1")
        waitForStatus(session) { it is TerminalStatus.ConfirmingHostKey }
        session.answerHostKey(true)
        waitForStatus(session) { it is TerminalStatus.Connected }
        // Exactly one successful key sign-in, by bob.
        assertEquals(listOf("bob"), signedInWithKey)
    }

    @Test
    fun wrongPasswordIsReportedAfterThreeTries() {
        // An address target has no saved password, so every attempt goes through a prompt.
        vm.connect("t1", TerminalTarget.Address("alice", "127.0.0.1", server.port))
        val session = vm.session("t1")
        waitForStatus(session) { it is TerminalStatus.ConfirmingHostKey }
        session.answerHostKey(true)
        repeat(3) { attempt ->
            val prompt = waitForStatus(session) { it is TerminalStatus.NeedsPassword } as TerminalStatus.NeedsPassword
            // The first prompt has retry false; the second and third have retry true.
            assertEquals(attempt > 0, prompt.retry)
            session.answerPassword("nope", rememberPassword = false)
            // Waits until the server has seen this attempt, so the next loop does not match the
            // NeedsPassword status left from this one.
            waitFor { passwordTries.get() == attempt + 1 }
        }
        val end = waitForStatus(session) { it is TerminalStatus.Disconnected } as TerminalStatus.Disconnected
        assertEquals(TerminalStatus.Disconnected("alice@127.0.0.1:${server.port}", "Wrong password for alice.", true), end)
    }

    /**
     * Returns the status read again after the condition held, so callers can cast it to the
     * matched type.
     */
    private fun waitForStatus(session: TerminalConnection, test: (TerminalStatus) -> Boolean): TerminalStatus {
        waitFor { test(session.status.value) }
        return session.status.value
    }

    /** Runs the main looper until [condition] holds; the SSH work happens on other threads. */
    private fun waitFor(condition: () -> Boolean) = awaitTrue("the SSH connection", 30, condition)
}

/** Registers this sandbox's keystore stand-in and Ed25519 provider: another sandbox's copies can't read this one's classes. */
internal fun registerSandboxKeyProviders() {
    // Security.addProvider ignores a provider whose name is already installed, so the old one is
    // removed first.
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreStandIn())
    Security.removeProvider("EdDSA")
    Security.addProvider(EdDSASecurityProvider())
}

/** Everything [session]'s emulator shows, history included. */
internal fun screenText(session: TerminalConnection): String {
    val emulator = session.emulator
    // Starting at minus activeTranscriptRows reaches the rows scrolled into history, and the end
    // point is the last column of the last screen row.
    return emulator.screen.getSelectedText(0, -emulator.screen.activeTranscriptRows, emulator.mColumns - 1, emulator.mRows - 1)
}

/** An SSH server on 127.0.0.1 running [EchoShell]; [password] and [publicKey] decide who signs in. */
internal fun loopbackSshServer(password: PasswordAuthenticator, publicKey: PublickeyAuthenticator): SshServer =
    SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        // Port 0 makes the OS pick a free port; the tests read the port it chose from server.port
        // after start().
        port = 0
        // Supplies the host key that the client is asked to confirm in ConfirmingHostKey.
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        passwordAuthenticator = password
        publickeyAuthenticator = publicKey
        shellFactory = ShellFactory { EchoShell() }
        start()
    }

/** A shell that sets the title, echoes what is typed and answers each line with "ran: <line>". */
internal class EchoShell : Command {
    private lateinit var input: InputStream
    private lateinit var output: OutputStream
    private lateinit var exit: ExitCallback

    override fun setInputStream(stream: InputStream) { input = stream }
    override fun setOutputStream(stream: OutputStream) { output = stream }
    override fun setErrorStream(stream: OutputStream) = Unit
    override fun setExitCallback(callback: ExitCallback) { exit = callback }
    override fun destroy(channel: ChannelSession) = Unit

    override fun start(channel: ChannelSession, env: Environment) {
        // The read loop runs on its own thread so start can return; as a daemon thread, a blocked
        // read cannot keep the JVM running.
        Thread {
            val line = StringBuilder()
            // A closed stream or failed write ends the loop quietly, and onExit(0) still runs
            // after it.
            runCatching {
                // Sets the terminal title to "shell", then prints the first prompt.
                send("\u001b]0;shell\u0007$ ")
                while (true) {
                    val c = input.read()
                    // read() returns -1 at end of stream.
                    if (c < 0) break
                    if (c == '\r'.code) {
                        // For "echo hi\r" each character has already been echoed, and this line
                        // then sends "\r\nran: echo hi\r\n$ ", the text the password test waits
                        // for.
                        send("\r\nran: $line\r\n$ ")
                        line.clear()
                    } else {
                        line.append(c.toChar())
                        send(c.toChar().toString())
                    }
                }
            }
            exit.onExit(0)
        }.apply { isDaemon = true }.start()
    }

    private fun send(text: String) {
        output.write(text.toByteArray())
        output.flush()
    }
}
