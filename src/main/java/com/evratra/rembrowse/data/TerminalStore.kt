package com.evratra.rembrowse.data

import com.evratra.rembrowse.model.KnownHost
import com.evratra.rembrowse.model.SshHost
import com.evratra.rembrowse.model.SshKeyInfo

/**
 * Terminal data is loaded and saved per list, each list replaced as a whole.
 */
interface TerminalStore {
    fun loadCommandHistory(): List<String>

    fun loadHosts(): List<SshHost>

    fun loadKeys(): List<SshKeyInfo>

    fun loadKnownHosts(): List<KnownHost>

    fun loadSettings(): TerminalSettings

    fun saveCommandHistory(commands: List<String>)

    fun saveHosts(hosts: List<SshHost>)

    fun saveKeys(keys: List<SshKeyInfo>)

    fun saveKnownHosts(knownHosts: List<KnownHost>)

    fun saveSettings(settings: TerminalSettings)
}
