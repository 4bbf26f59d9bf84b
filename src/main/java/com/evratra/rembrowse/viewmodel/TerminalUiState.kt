package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.data.TerminalSettings
import com.evratra.rembrowse.model.KnownHost
import com.evratra.rembrowse.model.SshHost
import com.evratra.rembrowse.model.SshKeyInfo

/** Hosts, keys, known hosts, settings and remembered-command count for the terminal UI. */
data class TerminalUiState(
    val hosts: List<SshHost>,
    val keys: List<SshKeyInfo>,
    val knownHosts: List<KnownHost>,
    val settings: TerminalSettings,
    val rememberedCommands: Int,
)
