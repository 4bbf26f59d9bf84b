package com.evratra.rembrowse.terminal

/**
 * Prompt callbacks. Each blocks until the user answers.
 */
interface SshPrompts {

    /** Password or keyboard-interactive round: one prompt line → answer. */
    @Throws(InterruptedException::class)
    fun askPassword(isRetry: Boolean, prompt: String?): String?

    /** A password just authenticated. */
    fun passwordAccepted(password: String)

    /** Confirmation for a new/changed host key. */
    @Throws(InterruptedException::class)
    fun confirmHostKey(check: HostKeyCheck): Boolean
}
