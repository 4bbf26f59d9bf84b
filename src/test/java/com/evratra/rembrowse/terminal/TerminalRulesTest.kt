package com.evratra.rembrowse.terminal

import com.evratra.rembrowse.model.TerminalTarget
import com.evratra.rembrowse.model.TerminalThemePreset
import com.evratra.rembrowse.model.TerminalUrls
import com.termux.terminal.TerminalColors
import com.termux.terminal.TextStyle
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric, like TerminalSshTest, so MINA's JCA providers come from the same class loader.
@RunWith(RobolectricTestRunner::class)
class TerminalRulesTest {

    @Test
    fun encryptedKeyImportsWithItsPassphraseAndIsStoredDecrypted() {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val encrypted = ByteArrayOutputStream().also { out ->
            val options = OpenSSHKeyEncryptionContext().apply { password = "hunter2"; cipherName = "AES"; cipherType = "256" }
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, "mine", options, out)
        }.toString()
        val publicLine = PublicKeyEntry.toString(pair.public)

        assertEquals("This key has a passphrase. Enter it to import the key.",
            assertThrows(IllegalArgumentException::class.java) { SshKeys.`import`(encrypted, null, "c") }.message)
        assertEquals("Wrong passphrase, or the key couldn't be read.",
            assertThrows(IllegalArgumentException::class.java) { SshKeys.`import`(encrypted, "wrong", "c") }.message)

        val imported = SshKeys.`import`(encrypted, "hunter2", "work")
        assertEquals("$publicLine work", imported.publicKey)
        assertTrue(imported.privateKeyPem.startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"))
        // The stored form needs no passphrase and is the same key.
        assertEquals(imported, SshKeys.`import`(imported.privateKeyPem, null, "work").copy(privateKeyPem = imported.privateKeyPem))
        assertEquals("That's a public key. Paste the private key instead.",
            assertThrows(IllegalArgumentException::class.java) { SshKeys.`import`("-----BEGIN PUBLIC KEY-----", null, "c") }.message)
    }

    @Test
    fun commandSuggestionsPreferRecentHistory() {
        val history = CommandSuggestions.remember("git status --short", listOf("ls", "git status --short", "pwd"))!!
        assertEquals(listOf("git status --short", "ls", "pwd"), history)
        assertEquals(listOf("pwd", "git status --short", "ls"), CommandSuggestions.remember("pwd  ", history))
        assertNull(CommandSuggestions.remember(" secret", history))
        assertNull(CommandSuggestions.remember("a\u0003b", history))

        assertEquals("git status --short", CommandSuggestions.suggest("git s", history))
        assertEquals("docker compose up -d", CommandSuggestions.suggest("docker comp", history))
        assertNull(CommandSuggestions.suggest("pwd", history))
        assertNull(CommandSuggestions.suggest("  ", history))
    }

    @Test
    fun terminalUrlsRoundTripTargets() {
        val targets = listOf(
            TerminalTarget.Picker,
            TerminalTarget.SavedHost("abc123"),
            TerminalTarget.Address("me", "example.org", 22),
            TerminalTarget.Address("me", "::1", 2222),
        )
        targets.forEach { assertEquals(it, TerminalUrls.parse(TerminalUrls.urlFor(it))) }
        assertEquals("rem://terminal/ssh/me@[::1]:2222", TerminalUrls.urlFor(targets[3]))

        assertEquals(TerminalTarget.Address("pi", "10.0.0.2", 2200), TerminalUrls.parseAddress("ssh pi@10.0.0.2 -p 2200"))
        assertEquals(TerminalTarget.Address("pi", "h", 2222), TerminalUrls.parseAddress("ssh pi@h:2222 -p 22"))
        listOf("host-only", "@h", "a@h:0", "ssh a@h -p 22 extra", "a@[::1]x").forEach { assertNull(it, TerminalUrls.parseAddress(it)) }
        assertEquals(TerminalTarget.Picker, TerminalUrls.parse("rem://terminal/ssh/not-an-address"))
        assertNull(TerminalUrls.parse("https://example.org/"))
    }

    @Test
    fun themeSetsTheEmulatorPalette() {
        val before = TerminalTheme.generation
        TerminalTheme.apply(TerminalThemePreset.DRACULA, 0xFF123456.toInt())
        TerminalTheme.apply(TerminalThemePreset.DRACULA, 0xFF123456.toInt())
        assertEquals(before + 1, TerminalTheme.generation)
        var colors = TerminalColors().mCurrentColors
        assertEquals(0xFF282A36.toInt(), colors[TextStyle.COLOR_INDEX_BACKGROUND])
        assertEquals(0xFFFF5555.toInt(), colors[1])
        assertEquals(0xFFF8F8F2.toInt(), colors[TextStyle.COLOR_INDEX_CURSOR])

        // A preset without its own cursor colour takes the one passed in.
        TerminalTheme.apply(TerminalThemePreset.PAPER, 0xFF123456.toInt())
        colors = TerminalColors().mCurrentColors
        assertEquals(0xFF123456.toInt(), colors[TextStyle.COLOR_INDEX_CURSOR])
        assertEquals(0xFF2B2D31.toInt(), colors[TextStyle.COLOR_INDEX_FOREGROUND])
        assertEquals(TerminalThemePreset.PAPER, TerminalTheme.current)
    }

    @Test
    fun hostKeyChecksAskForNewAndChangedKeysOnly() {
        val key = byteArrayOf(0, 0, 0, 11) + "ssh-ed25519".toByteArray() + ByteArray(36) { it.toByte() }
        val other = key.copyOf().also { it[it.size - 1] = 99 }
        val known = "ssh-ed25519" to java.util.Base64.getEncoder().encodeToString(key)

        assertNull(TrileadSshConnector.hostKeyCheck("h", 22, "ssh-ed25519", key, known))
        val first = TrileadSshConnector.hostKeyCheck("h", 22, "ssh-ed25519", key, null)!!
        assertEquals(false, first.changed)
        assertNull(first.previousFingerprint)
        assertTrue(first.fingerprint.matches(Regex("SHA256:[A-Za-z0-9+/]{43}")))

        val changed = TrileadSshConnector.hostKeyCheck("h", 22, "ssh-ed25519", other, known)!!
        assertEquals(true, changed.changed)
        assertEquals(first.fingerprint, changed.previousFingerprint)
        assertNotEquals(first.fingerprint, changed.fingerprint)
        assertEquals(java.util.Base64.getEncoder().encodeToString(other), changed.keyBase64)
    }
}
