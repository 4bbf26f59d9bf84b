/*
 * Coordinates the SSH terminal state: an immutable TerminalUiState in a MutableStateFlow holds
 * hosts, key metadata, known-host pins and settings. Changes to hosts, keys, pins and settings go
 * through an update helper that replaces that state and then writes the result to the
 * TerminalStore. Passwords and private keys live separately in the SecretStore under names derived
 * from host or key ids, so state refers to them by id only. Each tab gets one lazily built
 * TerminalConnection that shares a HostKeyStore adapter reading pins from a volatile snapshot.
 * Command history stays in memory, is persisted on each change, and only its size is exposed in
 * state.
 */
package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.data.SecretStore
import com.evratra.rembrowse.data.TerminalSettings
import com.evratra.rembrowse.data.TerminalStore
import com.evratra.rembrowse.model.KnownHost
import com.evratra.rembrowse.model.SshAuthMethod
import com.evratra.rembrowse.model.SshHost
import com.evratra.rembrowse.model.SshKeyInfo
import com.evratra.rembrowse.model.TerminalCursorStyle
import com.evratra.rembrowse.model.TerminalFont
import com.evratra.rembrowse.model.TerminalTarget
import com.evratra.rembrowse.model.TerminalThemePreset
import com.evratra.rembrowse.terminal.CommandSuggestions
import com.evratra.rembrowse.terminal.HostKeyCheck
import com.evratra.rembrowse.terminal.HostKeyStore
import com.evratra.rembrowse.terminal.SshConnector
import com.evratra.rembrowse.terminal.SshCredentials
import com.evratra.rembrowse.terminal.SshKeyMaterial
import com.evratra.rembrowse.terminal.SshKeys
import com.evratra.rembrowse.terminal.TerminalConnectSpec
import com.evratra.rembrowse.terminal.TerminalConnection

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Owns the SSH terminal domain: saved hosts, generated/imported keys, the
 * known hosts, and the live [TerminalConnection] sessions. Persistence is
 * injected behind [TerminalStore] and [SecretStore].
 */
class TerminalViewModel(
    private val store: TerminalStore,
    private val secrets: SecretStore,
    private val connector: SshConnector,
    private val scope: CoroutineScope,
    private val postToMain: (Runnable) -> Unit,
    private val runInBackground: (Runnable) -> Unit = { Thread(it, "ssh-connect").apply { isDaemon = true }.start() },
    private val idGenerator: () -> String = { UUID.randomUUID().toString().replace("-", "").take(12) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Called when a session's title changes. */
    private val onTabTitleChanged: (tabId: String, title: String) -> Unit = { _, _ -> },
) {
    // Loaded once at construction. After that, this in-memory list is the source for suggestions,
    // and the store only receives writes.
    private var commandHistory: List<String> = store.loadCommandHistory()

    // Every list and the settings are read synchronously from the store at construction, so the
    // first state already reflects persisted data.
    private val _uiState = MutableStateFlow(
        TerminalUiState(
            hosts = store.loadHosts(),
            keys = store.loadKeys(),
            knownHosts = store.loadKnownHosts(),
            settings = store.loadSettings(),
            rememberedCommands = commandHistory.size,
        ),
    )
    val uiState: StateFlow<TerminalUiState> = _uiState.asStateFlow()

    // Keyed by tab id, with at most one connection per tab. Insertion order means closeAll closes
    // sessions in the order they were first created.
    private val sessions = LinkedHashMap<String, TerminalConnection>()
    // Holds one title-collecting job per session id. closeSession cancels the job so a removed tab
    // stops receiving title callbacks.
    private val titleWatchers = HashMap<String, Job>()

    /**
     * Synchronous host-key view for the connect threads. The known hosts live
     * behind a StateFlow; collecting it in [scope] keeps a volatile snapshot
     * current.
     */
    private val hostKeys = object : HostKeyStore {
        // Volatile because connect threads started through runInBackground read this field while
        // the collector in scope and remember write it.
        @Volatile
        private var snapshot: List<KnownHost> = _uiState.value.knownHosts

        init {
            // Overwrites the snapshot on every state emission. This includes the emission produced
            // later by the posted updateKnownHosts call in remember.
            scope.launch { _uiState.collect { snapshot = it.knownHosts } }
        }

        override fun knownKey(hostname: String, port: Int): Pair<String, String>? {
            // Lookups go through hostPort, so hostname case does not matter: ("Example.com", 22)
            // and ("example.com", 22) both match "example.com:22".
            val entry = snapshot.firstOrNull { it.hostPort == hostPort(hostname, port) }
            return entry?.let { it.keyType to it.keyBase64 }
        }

        override fun remember(check: HostKeyCheck) {
            val entry = KnownHost(
                hostPort = hostPort(check.hostname, check.port),
                keyType = check.keyType,
                keyBase64 = check.keyBase64,
                fingerprint = check.fingerprint,
                addedAtMillis = clock(),
            )
            // Update the snapshot right away; the state write is posted to the main thread.
            snapshot = snapshot.filter { it.hostPort != entry.hostPort } + entry
            // Any earlier entry with the same hostPort is dropped before appending, so each
            // host:port keeps at most one pinned key in state and in the store.
            postToMain { updateKnownHosts { it.filter { kh -> kh.hostPort != entry.hostPort } + entry } }
        }
    }

    // ----- sessions ----------------------------------------------------------

    /** The connection for [tabId], created on first use. */
    fun session(tabId: String): TerminalConnection = sessions.getOrPut(tabId) {
        // Each connection gets the shared hostKeys adapter and the injected thread hooks. Its
        // title watcher starts at creation, before any connect call.
        TerminalConnection(tabId, connector, hostKeys, postToMain, runInBackground).also { connection ->
            watchTitle(connection)
        }
    }

    /** Resolve a [TerminalTarget] and connect the session — a no-op for [TerminalTarget.Picker]. */
    fun connect(tabId: String, target: TerminalTarget) {
        val connection = session(tabId)
        // The session is created even for a picker tab, so a later connect on the same tab reuses
        // it.
        when (val spec = specFor(target)) {
            null -> Unit

            else -> spec.fold(
                onSuccess = connection::connect,
                onFailure = { error ->
                    val title = (target as? TerminalTarget.SavedHost)?.let { hostById(it.hostId)?.displayName } ?: "Terminal"
                    connection.fail(title, error.message ?: "Can't connect.")
                },
            )
        }
    }

    /** `null` for a picker tab (nothing to connect yet). */
    private fun specFor(target: TerminalTarget): Result<TerminalConnectSpec>? = when (target) {
        TerminalTarget.Picker -> null

        is TerminalTarget.Address -> Result.success(
            TerminalConnectSpec(target.display, target.hostname, target.port, target.username, SshCredentials.Password(null)),
        )

        is TerminalTarget.SavedHost -> {
            val host = hostById(target.hostId)
            when {
                host == null -> Result.failure(
                    IllegalStateException("This saved host was deleted. Open a new terminal, or add the host again in Settings → Terminal."),
                )

                host.auth == SshAuthMethod.KEY -> {
                    // A null keyId and a key id with no stored PEM both reach the missing-key
                    // failure below.
                    val pem = host.keyId?.let { secrets.get(SecretStore.privateKey(it)) }
                    if (pem == null) {
                        Result.failure(
                            IllegalStateException("The key for ${host.displayName} is missing. Choose another key in Settings → Terminal."),
                        )
                    } else {
                        Result.success(host.spec(SshCredentials.Key(pem)))
                    }
                }

                else -> Result.success(
                    host.spec(SshCredentials.Password(secrets.get(SecretStore.hostPassword(host.id))))
                        .copy(savePassword = { rememberPassword(host.id, it) }),
                )
            }
        }
    }

    private fun SshHost.spec(credentials: SshCredentials) =
        TerminalConnectSpec(displayName, hostname, port, username, credentials)

    /** Disconnect and forget one session's connection. */
    fun closeSession(tabId: String) {
        // The watcher is cancelled before disconnecting, so any title change emitted during
        // disconnect is never forwarded for a tab that is already gone.
        titleWatchers.remove(tabId)?.cancel()
        sessions.remove(tabId)?.disconnect(userInitiated = true)
    }

    /** Disconnect and forget sessions whose tab is no longer open. */
    fun retainSessions(openTerminalTabIds: Set<String>) {
        // filter builds a separate list first because closeSession removes entries from sessions
        // while the loop runs.
        sessions.keys.filter { it !in openTerminalTabIds }.forEach(::closeSession)
    }

    fun closeAll() {
        // toList copies the keys first, because closeSession removes entries from the map being
        // iterated.
        sessions.keys.toList().forEach(::closeSession)
    }

    private fun watchTitle(connection: TerminalConnection) {
        titleWatchers[connection.tabId] = scope.launch {
            // An explicit title wins; otherwise the status label is used if it is not blank. A
            // null label is skipped, so the tab keeps its last title. distinctUntilChanged stops
            // repeated identical callbacks.
            combine(connection.status, connection.title) { status, title ->
                title ?: TerminalConnection.labelOf(status).takeIf { it.isNotBlank() }
            }.distinctUntilChanged().collect { label ->
                if (label != null) onTabTitleChanged(connection.tabId, label)
            }
        }
    }

    // ----- hosts -------------------------------------------------------------

    fun hostById(id: String): SshHost? = _uiState.value.hosts.firstOrNull { it.id == id }

    /**
     * Persist [host] and stash [password]. [clearPassword] or key auth removes
     * the stored password; an empty [password] keeps the existing one. Returns
     * the saved host (fresh id when new).
     */
    fun saveHost(host: SshHost, password: String?, clearPassword: Boolean): SshHost {
        // A blank id always receives a fresh id, so saving the same unsaved host twice adds two
        // entries.
        val id = host.id.ifBlank { idGenerator() }
        val passwordKey = SecretStore.hostPassword(id)
        when {
            // Branch order matters here: clearPassword or key auth removes the password even if
            // one is supplied. With clearPassword false and password "", neither branch runs and
            // the stored password stays.
            clearPassword || host.auth == SshAuthMethod.KEY -> secrets.remove(passwordKey)
            !password.isNullOrEmpty() -> secrets.put(passwordKey, password)
        }
        // hasSavedPassword is read back from the store, so it is true when an earlier password was
        // kept.
        val saved = host.copy(
            id = id,
            label = host.label.trim(),
            hostname = host.hostname.trim(),
            username = host.username.trim(),
            hasSavedPassword = secrets.get(passwordKey) != null,
        )
        // This is an upsert. An existing id is replaced in its current position, and a new id is
        // appended at the end.
        updateHosts { hosts -> if (hosts.any { it.id == id }) hosts.map { if (it.id == id) saved else it } else hosts + saved }
        return saved
    }

    /** Remove the host and its stored password. */
    fun deleteHost(id: String) {
        // Only the password secret and the host entry are removed. Pins for the host's address
        // stay in knownHosts.
        secrets.remove(SecretStore.hostPassword(id))
        updateHosts { hosts -> hosts.filterNot { it.id == id } }
    }

    private fun rememberPassword(hostId: String, password: String) {
        // If the host was deleted while connecting, the entered password is discarded rather than
        // stored under an orphan id.
        val host = hostById(hostId) ?: return
        secrets.put(SecretStore.hostPassword(hostId), password)
        updateHosts { hosts -> hosts.map { if (it.id == host.id) it.copy(hasSavedPassword = true) else it } }
    }

    // ----- keys --------------------------------------------------------------

    /** Generate an Ed25519 keypair and store it. */
    fun generateKey(name: String): SshKeyInfo = keep(name, SshKeys.generateEd25519(keyComment(name)))

    /** Import a pasted private key. */
    fun importKey(name: String, privateKey: String, passphrase: String?): Result<SshKeyInfo> =
        runCatching { keep(name, SshKeys.import(privateKey, passphrase, keyComment(name))) }

    private fun keep(name: String, material: SshKeyMaterial): SshKeyInfo {
        // The private key is written to secrets before its metadata enters state, so a listed key
        // id always had a PEM stored under it.
        val id = idGenerator()
        secrets.put(SecretStore.privateKey(id), material.privateKeyPem)
        val info = SshKeyInfo(
            id = id,
            name = name.trim().ifBlank { "Key" },
            publicKey = material.publicKey,
            fingerprint = material.fingerprint,
            createdAtMillis = clock(),
        )
        updateKeys { it + info }
        return info
    }

    /** Remove the key; hosts that used it fail to connect until re-pointed. */
    fun deleteKey(id: String) {
        secrets.remove(SecretStore.privateKey(id))
        updateKeys { keys -> keys.filterNot { it.id == id } }
    }

    // Trims the name, substitutes "rembrowse" when it is blank, and joins runs of whitespace with
    // a hyphen: "  my laptop key " becomes "my-laptop-key".
    private fun keyComment(name: String): String = name.trim().ifBlank { "rembrowse" }.replace(Regex("\\s+"), "-")

    // ----- known hosts -------------------------------------------------------

    /** Forget the pinned key for one `host:port`. */
    fun forgetKnownHost(hostPort: String) {
        // The argument must already be in hostPort form, meaning a lowercase host, then a colon,
        // then the port.
        updateKnownHosts { it.filterNot { kh -> kh.hostPort == hostPort } }
    }

    // ----- settings ----------------------------------------------------------

    fun setFontSize(size: Int) = updateSettings { it.copy(fontSizeSp = size.coerceIn(10, 24)) }

    // Like the other setters, this one saves only when the resulting settings differ from the
    // current ones.
    fun setTheme(theme: TerminalThemePreset) = updateSettings { it.copy(theme = theme) }

    fun setFont(font: TerminalFont) = updateSettings { it.copy(font = font) }

    fun setCursorStyle(style: TerminalCursorStyle) = updateSettings { it.copy(cursorStyle = style) }

    fun setSuggestions(suggestions: Boolean) = updateSettings { it.copy(suggestions = suggestions) }

    fun setRememberCommands(rememberCommands: Boolean) {
        updateSettings { it.copy(rememberCommands = rememberCommands) }
        // Turning the setting off also wipes the stored history. Turning it back on starts from an
        // empty list.
        if (!rememberCommands) clearCommandHistory()
    }

    /** Best history completion for [typed], or `null`. History is ignored while remembering commands is off. */
    fun suggestCommand(typed: String): String? = CommandSuggestions.suggest(
        typed,
        if (_uiState.value.settings.rememberCommands) commandHistory else emptyList(),
    )

    /** Record a submitted line in the command history. */
    fun recordCommand(command: String) {
        if (!_uiState.value.settings.rememberCommands) return
        // A null result from remember means nothing changes: no store write and no state update.
        val next = CommandSuggestions.remember(command, commandHistory) ?: return
        commandHistory = next
        store.saveCommandHistory(next)
        // Only the count is published; the history entries themselves stay private to this class.
        _uiState.value = _uiState.value.copy(rememberedCommands = next.size)
    }

    fun clearCommandHistory() {
        commandHistory = emptyList()
        store.saveCommandHistory(emptyList())
        _uiState.value = _uiState.value.copy(rememberedCommands = 0)
    }

    private fun updateSettings(transform: (TerminalSettings) -> TerminalSettings) {
        val next = transform(_uiState.value.settings)
        // Equal settings skip both the state write and the save, so repeated taps on the current
        // value cause no store write.
        if (next == _uiState.value.settings) return
        _uiState.value = _uiState.value.copy(settings = next)
        store.saveSettings(next)
    }

    // Unlike updateSettings, the host, key and known-host helpers always emit and persist, even
    // when the transform returns an equal list.
    private fun updateHosts(transform: (List<SshHost>) -> List<SshHost>) {
        val next = transform(_uiState.value.hosts)
        _uiState.value = _uiState.value.copy(hosts = next)
        store.saveHosts(next)
    }

    private fun updateKeys(transform: (List<SshKeyInfo>) -> List<SshKeyInfo>) {
        val next = transform(_uiState.value.keys)
        _uiState.value = _uiState.value.copy(keys = next)
        store.saveKeys(next)
    }

    private fun updateKnownHosts(transform: (List<KnownHost>) -> List<KnownHost>) {
        val next = transform(_uiState.value.knownHosts)
        _uiState.value = _uiState.value.copy(knownHosts = next)
        store.saveKnownHosts(next)
    }

    // hostPort("Server.Local", 2222) gives "server.local:2222". The same form is used to store,
    // look up and forget pins.
    companion object {
        /** Pin identity: the lowercase host plus the port. */
        fun hostPort(hostname: String, port: Int): String = "${hostname.lowercase()}:$port"
    }
}
