/*
 * Declares one call that opens an SSH shell, reporting output and close through Kotlin
 * callbacks.
 */
package com.evratra.rembrowse.terminal

interface SshConnector {

    fun connect(
        request: SshConnectRequest,
        prompts: SshPrompts,
        hostKeys: HostKeyStore,
        onOutput: (ByteArray, Int) -> Unit,
        onClosed: (String?) -> Unit,
    ): SshShell
}
