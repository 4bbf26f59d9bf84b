package com.evratra.rembrowse.terminal

import com.trilead.ssh2.Connection
import com.trilead.ssh2.InteractiveCallback
import com.trilead.ssh2.ServerHostKeyVerifier
import com.trilead.ssh2.crypto.Base64
import com.trilead.ssh2.crypto.fingerprint.KeyFingerprint
import com.trilead.ssh2.crypto.keys.Ed25519Provider
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

/**
 * An [SshConnector] built on Trilead SSH2.
 *
 * Host key acceptance and passwords come from the [SshPrompts] passed to [connect];
 * connecting and the key exchange are bounded by timeouts.
 */
class TrileadSshConnector(
    private val connectTimeoutMillis: Int = 15_000,
    private val keyExchangeTimeoutMillis: Int = 30_000,
) : SshConnector {

    init {
        // Registers the Ed25519 provider before any connection from this connector can need it.
        Ed25519Provider.insertIfNeeded()
    }

    override fun connect(
        request: SshConnectRequest,
        prompts: SshPrompts,
        hostKeys: HostKeyStore,
        onOutput: (ByteArray, Int) -> Unit,
        onClosed: (String?) -> Unit,
    ): SshShell {
        val connection = Connection(request.hostname, request.port)
        // Pin the ciphers to AES-CTR so the session never falls back to CBC, Blowfish or 3DES.
        connection.setClient2ServerCiphers(CIPHERS)
        connection.setServer2ClientCiphers(CIPHERS)

        // Route the connection through a socket this class holds, so the watchdog can close it.
        val socket = OwnSocket()
        connection.setProxyData(socket)

        // Set inside the verifier and read by the catch below, so a refused key is reported as a
        // trust decision and not as a network failure.
        var hostKeyRefused = false
        // Closing the socket makes a connect() blocked on a silent network throw instead of
        // hanging.
        val watchdog = KeyExchangeWatchdog(keyExchangeTimeoutMillis.toLong()) {
            socket.close()
        }
        val verifier = ServerHostKeyVerifier { _, port, keyAlgorithm, serverHostKey ->
            val pending = hostKeyCheck(
                hostname = request.hostname,
                port = port,
                keyType = keyAlgorithm,
                key = serverHostKey,
                known = hostKeys.knownKey(request.hostname, port),
            ) ?: return@ServerHostKeyVerifier true   // Already known and unchanged.

            // Stop the watchdog while the person decides: a slow answer is not a stall.
            watchdog.disarm()
            // The finally re-arms even if the prompt throws, so the rest of the key exchange stays
            // bounded.
            val accepted = try {
                prompts.confirmHostKey(pending)
            } finally {
                watchdog.arm()
            }
            // Only an accepted key is stored; a refused one leaves the store unchanged.
            if (accepted) hostKeys.remember(pending) else hostKeyRefused = true
            accepted
        }

        try {
            // Connecting does the key exchange: this is where a silent network hangs,
            // so the watchdog is armed across it.
            try {
                watchdog.arm()
                // Trilead's own key-exchange timeout is 0 (none), because the watchdog covers that
                // stretch and, unlike a fixed timeout, can be paused while the host-key prompt is
                // open.
                connection.connect(verifier, connectTimeoutMillis, 0)
            } catch (failure: IOException) {
                // Order matters: a refusal is checked before the watchdog, so a refused key is
                // never reported as a timeout.
                when {
                    // The person refused the host key: say "not trusted", not a network failure.
                    hostKeyRefused -> throw SshConnectException(
                        "Not connected: the server's identity was not accepted.", failure,
                    )
                    watchdog.fired -> throw SshConnectException(
                        "${request.hostname}:${request.port} didn't answer in time.", failure,
                    )
                    else -> throw SshConnectException(connectFailure(request, failure), failure)
                }
            } finally {
                watchdog.stop()   // connect() has returned or thrown; the watchdog is no longer needed.
            }

            signIn(connection, request, prompts)

            val session = connection.openSession()
            session.requestPTY(
                "xterm-256color", request.columns, request.rows,
                request.widthPx, request.heightPx, null,
            )
            session.startShell()
            return TrileadShell(connection, session, onOutput, onClosed)
        } catch (failure: Exception) {
            // Any failure after the connection object exists closes it, including failures in
            // sign-in, the PTY request or the shell start.
            connection.close()
            // Messages already worded for the person pass through unchanged; anything else is
            // wrapped.
            throw if (failure is SshConnectException) failure
            else SshConnectException(failure.message ?: "The connection failed.", failure)
        }
    }

    /**
     * Signs in as the request's user: first without credentials, then with the key
     * or the password the request carries.
     */
    private fun signIn(connection: Connection, request: SshConnectRequest, prompts: SshPrompts) {
        val username = request.username
        if (connection.authenticateWithNone(username)) return

        when (val credentials = request.credentials) {
            is SshCredentials.Key -> {
                if (!connection.isAuthMethodAvailable(username, "publickey")) {
                    throw SshConnectException("The server doesn't accept keys for $username.")
                }
                val accepted = try {
                    connection.authenticateWithPublicKey(
                        username, credentials.privateKeyPem.toCharArray(), null,
                    )
                } catch (failure: IOException) {
                    throw SshConnectException("The key couldn't be used: ${failure.message}", failure)
                }
                if (!accepted) {
                    throw SshConnectException(
                        "The server refused the key. Add its public key to ~/.ssh/authorized_keys " +
                            "for $username on the server.",
                    )
                }
            }
            is SshCredentials.Password -> signInWithPassword(
                connection, username, credentials.saved, prompts,
            )
        }
    }

    private fun signInWithPassword(
        connection: Connection,
        username: String,
        saved: String?,
        prompts: SshPrompts,
    ) {
        val plainAllowed = connection.isAuthMethodAvailable(username, "password")
        val challengeAllowed = connection.isAuthMethodAvailable(username, "keyboard-interactive")
        if (!plainAllowed && !challengeAllowed) {
            throw SshConnectException("The server doesn't accept passwords for $username. Use a key instead.")
        }
        // A saved password is tried first, silently; after that the person is asked,
        // three tries in all.
        var candidate = saved
        // With a saved password: the saved one, then two prompts. Without one: three prompts. The
        // prompt after a failed saved password is already flagged as a retry.
        repeat(3) { attempt ->
            val password = candidate ?: prompts.askPassword(attempt > 0, null)
            // Null means the person cancelled, which ends the sign-in without using up the
            // remaining tries.
            if (password == null) {
                throw SshConnectException("Not connected: no password was given.")
            }
            candidate = null   // Only the first pass may be the stored one.
            // When the server allows both, plain password is used and keyboard-interactive is not
            // tried.
            val accepted = if (plainAllowed) {
                connection.authenticateWithPassword(username, password)
            } else {
                connection.authenticateWithKeyboardInteractive(username, PasswordAnswers(password))
            }
            if (accepted) {
                // Reports whichever password worked, saved or typed.
                prompts.passwordAccepted(password)
                return
            }
        }
        throw SshConnectException("Wrong password for $username.")
    }

    private fun connectFailure(request: SshConnectRequest, failure: IOException): String =
        connectFailureMessage(request.hostname, request.port, failure)

    /** Answers every keyboard-interactive prompt with the password, except prompts that echo. */
    private class PasswordAnswers(private val password: String) : InteractiveCallback {
        // Prompts that echo get an empty answer, so the password is never sent to a visible field;
        // a null echo array answers every prompt with the password.
        override fun replyToChallenge(
            name: String?,
            instruction: String?,
            numPrompts: Int,
            prompts: Array<out String>?,
            echo: BooleanArray?,
        ): Array<String> = Array(numPrompts) { i ->
            if (echo?.getOrNull(i) == true) "" else password
        }
    }

    companion object {
        // sshlib 2.2.23 knows no GCM ciphers and rejects unknown names, so the pin is the CTR pair.
        private val CIPHERS = arrayOf("aes256-ctr", "aes128-ctr")

        /**
         * Explains a failed connect in terms the user can act on — what failed, and
         * what to check — instead of Trilead's generic message with the OS error
         * underneath. The message names the server.
         */
        fun connectFailureMessage(hostname: String, port: Int, e: IOException): String {
            val server = "$hostname:$port"
            // The chain starts with e itself; null messages add nothing to the text searched
            // below.
            val chain = generateSequence<Throwable>(e) { it.cause }.toList()
            val underneath = chain.joinToString(" ") { it.message.orEmpty() }
            // A Tailnet address that doesn't answer is likely Tailscale being off:
            // say so, since nothing else in the OS error points there.
            val tailscaleHint =
                if (isTailscaleAddress(hostname)) {
                    " It's a Tailscale address: check Tailscale is connected on this device, " +
                        "and that RemBrowse isn't excluded from it."
                } else ""

            // Matched against the messages of the whole cause chain.
            val unreachable = listOf(
                "ENETUNREACH", "Network is unreachable",
                "EHOSTUNREACH", "Host is unreachable",
            )
            val blockedByOs = listOf(
                "EACCES", "EPERM", "Permission denied", "Operation not permitted",
            )

            // Checks run in order: a ConnectException whose messages say "unreachable" is reported
            // as no route, and one blocked by the OS is not reported as refused. For example, a
            // plain refusal on port 2222 adds the port-22 hint.
            return when {
                chain.any { it is UnknownHostException } ->
                    "Couldn't find $hostname. Check the host name.$tailscaleHint"
                chain.any { it is NoRouteToHostException } || unreachable.any { it in underneath } ->
                    "Can't reach $server from this device: there's no network route to it.$tailscaleHint"
                chain.any { it is ConnectException } && blockedByOs.any { it in underneath } ->
                    "This device didn't let RemBrowse connect to $server. " +
                        "A VPN or firewall setting may be blocking it."
                chain.any { it is ConnectException } ->
                    "$server refused the connection: nothing there is accepting SSH connections on port $port." +
                        if (port != 22) " SSH usually uses port 22; check the port in the host's settings."
                        else " Is the SSH server running?"
                chain.any { it is SocketTimeoutException } ->
                    "$server didn't answer in time.$tailscaleHint"
                else -> "Couldn't connect to $server: ${e.message ?: "the connection failed"}."
            }
        }

        /** True for MagicDNS names under `.ts.net` and for addresses in 100.64.0.0/10. */
        fun isTailscaleAddress(hostname: String): Boolean {
            // For example, "Host.TS.NET." becomes "host.ts.net".
            val name = hostname.trim().lowercase(Locale.ROOT).trimEnd('.')
            if (name.endsWith(".ts.net")) return true
            val parts = name.split('.')
            if (parts.size != 4) return false
            // Any non-numeric part returns false from the whole function, not just from the
            // lambda.
            val octets = parts.map { it.toIntOrNull() ?: return false }
            return octets[0] == 100 && octets[1] in 64 until 128
        }

        /**
         * Turns an offered host key into the [HostKeyCheck] the person must decide on,
         * or `null` when the connection may proceed without asking: the key is already
         * known and unchanged.
         *
         * [known] is what the store remembered; its second part is the base64 key blob.
         */
        fun hostKeyCheck(
            hostname: String,
            port: Int,
            keyType: String,
            key: ByteArray,
            known: Pair<String, String>?,
        ): HostKeyCheck? {
            val presentedBase64 = String(Base64.encode(key))
            // The stored blob is compared as an exact base64 string. With nothing stored, a check
            // is still returned, marked as not a change.
            if (known?.second == presentedBase64) return null

            // The stored key's fingerprint is shown beside the new one; a stored blob
            // that can't be read shows none.
            val previousFingerprint = known?.second?.let {
                // An unreadable stored blob gives no previous fingerprint instead of failing the
                // connection.
                runCatching { fingerprint(Base64.decode(it.toCharArray())) }.getOrNull()
            }
            return HostKeyCheck(
                hostname,
                port,
                keyType,
                presentedBase64,
                fingerprint(key),
                known != null,
                previousFingerprint,
            )
        }

        /** `SHA256:<unpadded base64 digest>` — the form OpenSSH and `ssh-keygen -lf` print. */
        fun fingerprint(key: ByteArray): String {
            val digest = KeyFingerprint.createSHA256Fingerprint(key)
            // The prefix is added only when missing, and '=' padding is dropped: a 32-byte SHA-256
            // digest is 44 base64 characters ending in one '=', so 43 remain.
            return if (digest.startsWith("SHA256:")) digest else "SHA256:" + digest.trimEnd('=')
        }
    }
}
