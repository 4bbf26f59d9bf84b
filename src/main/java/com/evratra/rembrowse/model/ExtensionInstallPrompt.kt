package com.evratra.rembrowse.model

/**
 * A WebExtension prompt relayed to the UI.
 * [onDecision] receives the user's choice.
 */
data class ExtensionInstallPrompt(
    private val extensionId: String,
    val extensionName: String,
    val version: String,
    val permissions: List<String>,
    val kind: ExtensionPromptKind,
    val onDecision: (Boolean) -> Unit
)
