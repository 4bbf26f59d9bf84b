package com.evratra.rembrowse.terminal

import com.trilead.ssh2.crypto.OpenSSHKeyEncoder
import com.trilead.ssh2.crypto.PEMDecoder
import com.trilead.ssh2.crypto.PublicKeyUtils
import com.trilead.ssh2.crypto.keys.Ed25519KeyPairGenerator
import com.trilead.ssh2.crypto.keys.Ed25519PrivateKey
import com.trilead.ssh2.crypto.keys.Ed25519Provider
import com.trilead.ssh2.crypto.keys.Ed25519PublicKey

import java.io.IOException
import java.security.KeyPair
import java.security.SecureRandom

/**
 * Generates and imports SSH keys for shell connections.
 *
 * Wraps Trilead's Ed25519 generator ([Ed25519KeyPairGenerator]) and its
 * OpenSSH key encoder.
 */
object SshKeys {
    /**
     * This runs once, on first use of SshKeys, before any generate or import call.
     */
    init {
        // Register the Ed25519 provider with JCA.
        Ed25519Provider.insertIfNeeded()
    }

    /** Generate an in-app Ed25519 OpenSSH keypair with [comment]. */
    fun generateEd25519(comment: String): SshKeyMaterial {
        val generator = Ed25519KeyPairGenerator()
        generator.initialize(256, SecureRandom())
        val pair = generator.generateKeyPair()
        val privateKey = pair.private as Ed25519PrivateKey
        val publicKey = pair.public as Ed25519PublicKey
        val pem = OpenSSHKeyEncoder.exportOpenSSHEd25519(privateKey, publicKey, comment)
        return material(pair, pem, comment)
    }

    /**
     * Import a pasted PEM/OpenSSH private key. Supports unencrypted keys and
     * keys protected by [passphrase]. An encrypted key is re-serialized as
     * unencrypted OpenSSH; an unencrypted key is kept as pasted (trimmed).
     *
     * @throws IllegalArgumentException with a user-readable message on failure.
     */
    fun `import`(text: String, passphrase: String?, comment: String): SshKeyMaterial {
        val trimmed = text.trim()
        if (!trimmed.startsWith("-----BEGIN ")) {
            throw IllegalArgumentException("That isn't a private key. Paste the whole file, from \"-----BEGIN\" to \"-----END … KEY-----\".")
        }
        // Any "PUBLIC KEY" text rejects the paste, even after a private key header.
        if (trimmed.contains("PUBLIC KEY")) {
            throw IllegalArgumentException("That's a public key. Paste the private key instead.")
        }

        val structure = try {
            PEMDecoder.parsePEM(trimmed.toCharArray())
        } catch (t: IOException) {
            throw IllegalArgumentException("The key couldn't be read: ${t.message}", t)
        }

        // A failed encryption check counts as unencrypted, so decode below decides whether the key
        // is usable.
        val encrypted = runCatching { PEMDecoder.isPEMEncrypted(structure) }.getOrDefault(false)
        if (encrypted && passphrase.isNullOrEmpty()) {
            throw IllegalArgumentException("This key has a passphrase. Enter it to import the key.")
        }

        val pair = try {
            // An empty passphrase is passed as null, the same as no passphrase.
            PEMDecoder.decode(structure, if (passphrase.isNullOrEmpty()) null else passphrase)
        } catch (t: IOException) {
            throw IllegalArgumentException(
                if (encrypted) "Wrong passphrase, or the key couldn't be read." else "The key couldn't be read: ${t.message}",
                t,
            )
        }

        // Re-serialize an encrypted key as unencrypted OpenSSH.
        val normalized = if (encrypted) {
            // Only an encrypted key is rewritten, so the stored key can be used later without the
            // passphrase.
            OpenSSHKeyEncoder.exportOpenSSH(pair.private, pair.public, comment)
        } else {
            // An unencrypted key is kept in its pasted format, whether PEM or OpenSSH.
            trimmed
        }
        return material(pair, normalized, comment)
    }

    private fun material(pair: KeyPair, pem: String, comment: String): SshKeyMaterial {
        // Trimmed so the authorized_keys line carries no trailing newline.
        val publicLine = PublicKeyUtils.toAuthorizedKeysFormat(pair.public, comment).trim()
        val blob = PublicKeyUtils.extractPublicKeyBlob(pair.public)
        val fingerprint = TrileadSshConnector.fingerprint(blob)
        return SshKeyMaterial(pem, publicLine, fingerprint)
    }
}
