/*
 * Stores SSH hosts, keys, known hosts and command history as separate JSON array strings, each
 * under its own preference key. Terminal settings are kept instead as individual typed
 * preferences. Every list goes through the shared read and write helpers, each given a lambda that
 * maps one element to or from a JSONObject. read tolerates damage at two levels: an unreadable
 * array yields an empty list, and an unreadable element is dropped. Every save replaces the whole
 * list for its key.
 */
package com.evratra.rembrowse.data

import android.content.Context
import android.util.Log
import com.evratra.rembrowse.model.KnownHost
import com.evratra.rembrowse.model.SshAuthMethod
import com.evratra.rembrowse.model.SshHost
import com.evratra.rembrowse.model.SshKeyInfo
import com.evratra.rembrowse.model.TerminalCursorStyle
import com.evratra.rembrowse.model.TerminalFont
import com.evratra.rembrowse.model.TerminalThemePreset
import org.json.JSONArray
import org.json.JSONObject

/** Device-local storage for terminal hosts, keys, known hosts, settings and command history. */
class SharedPrefsTerminalStore(context: Context) : TerminalStore {
    /**
     * The context is used as passed in, not converted to the application context.
     */
    private val prefs = context.getSharedPreferences("terminal", Context.MODE_PRIVATE)

    override fun loadHosts() = read("hosts") {
        // getString throws when id, hostname or username is missing, so read skips such hosts,
        // while label, port, auth and the flag fall back to defaults.
        SshHost(
            id = it.getString("id"),
            label = it.optString("label"),
            hostname = it.getString("hostname"),
            port = it.optInt("port", 22),
            username = it.getString("username"),
            auth = SshAuthMethod.fromNameOrDefault(it.optString("auth")),
            keyId = it.optString("keyId").ifBlank { null },
            hasSavedPassword = it.optBoolean("hasSavedPassword"),
        )
    }

    override fun saveHosts(hosts: List<SshHost>) = write("hosts", hosts) {
        JSONObject()
            .put("id", it.id).put("label", it.label).put("hostname", it.hostname)
            .put("port", it.port).put("username", it.username).put("auth", it.auth.name)
            .put("keyId", it.keyId ?: "").put("hasSavedPassword", it.hasSavedPassword)
    }

    override fun loadKeys() = read("keys") {
        // A key entry missing its id, name or publicKey throws and is skipped by read; fingerprint
        // and creation time default.
        SshKeyInfo(
            id = it.getString("id"),
            name = it.getString("name"),
            publicKey = it.getString("publicKey"),
            fingerprint = it.optString("fingerprint"),
            createdAtMillis = it.optLong("createdAt"),
        )
    }

    override fun saveKeys(keys: List<SshKeyInfo>) = write("keys", keys) {
        JSONObject()
            .put("id", it.id).put("name", it.name).put("publicKey", it.publicKey)
            .put("fingerprint", it.fingerprint).put("createdAt", it.createdAtMillis)
    }

    override fun loadKnownHosts() = read("knownHosts") {
        KnownHost(
            hostPort = it.getString("hostPort"),
            keyType = it.getString("keyType"),
            keyBase64 = it.getString("key"),
            fingerprint = it.optString("fingerprint"),
            addedAtMillis = it.optLong("addedAt"),
        )
    }

    override fun saveKnownHosts(knownHosts: List<KnownHost>) = write("knownHosts", knownHosts) {
        JSONObject()
            .put("hostPort", it.hostPort).put("keyType", it.keyType).put("key", it.keyBase64)
            .put("fingerprint", it.fingerprint).put("addedAt", it.addedAtMillis)
    }

    override fun loadSettings() = TerminalSettings(
        fontSizeSp = prefs.getInt("fontSizeSp", 14).coerceIn(10, 24),
        theme = TerminalThemePreset.fromNameOrDefault(prefs.getString("theme", null)),
        font = TerminalFont.fromNameOrDefault(prefs.getString("font", null)),
        cursorStyle = TerminalCursorStyle.fromNameOrDefault(prefs.getString("cursorStyle", null)),
        suggestions = prefs.getBoolean("suggestions", true),
        rememberCommands = prefs.getBoolean("rememberCommands", true),
    )

    override fun saveSettings(settings: TerminalSettings) {
        prefs.edit()
            .putInt("fontSizeSp", settings.fontSizeSp)
            .putString("theme", settings.theme.name)
            .putString("font", settings.font.name)
            .putString("cursorStyle", settings.cursorStyle.name)
            .putBoolean("suggestions", settings.suggestions)
            .putBoolean("rememberCommands", settings.rememberCommands)
            .apply()
    }

    /**
     * Each command is wrapped in an object under "c" so that plain strings fit the
     * JSONObject-based helpers.
     */
    override fun loadCommandHistory() = read("commands") { it.getString("c") }

    override fun saveCommandHistory(commands: List<String>) {
        // An array of three commands is saved as three one-field objects, each holding one command
        // under "c".
        write("commands", commands) { JSONObject().put("c", it) }
    }

    /**
     * Returns an empty list when the saved blob is unreadable, and logs the failure.
     */
    private fun <T> read(key: String, parse: (JSONObject) -> T): List<T> {
        // A missing key returns an empty list without logging; only unreadable data is logged.
        val raw = prefs.getString(key, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Skip individual corrupt entries rather than discarding the whole list.
                    runCatching { parse(array.getJSONObject(index)) }.getOrNull()?.let(::add)
                }
            }
        }.getOrElse {
            Log.w("TerminalStore", "Could not read the saved $key", it)
            emptyList()
        }
    }

    /**
     * serialize returns Any so that JSONArray.put accepts its result; every caller here returns a
     * JSONObject.
     */
    private fun <T> write(key: String, values: List<T>, serialize: (T) -> Any) {
        val array = JSONArray()
        values.forEach { array.put(serialize(it)) }
        // The serialized array overwrites any earlier value for the key, and apply commits it
        // asynchronously.
        prefs.edit().putString(key, array.toString()).apply()
    }
}
