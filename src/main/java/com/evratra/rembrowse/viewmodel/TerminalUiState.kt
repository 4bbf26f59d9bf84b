package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.data.TerminalSettings

/** Hosts, keys, known hosts, settings and remembered-command count for the terminal UI. */
data class TerminalUiState(
    val hosts: List<HostProfile>,
    val keys: List<SshKeyRecord>,
    val knownHosts: List<KnownHostRecord>,
    val settings: TerminalSettings,
    val rememberedCommands: Int,
)
