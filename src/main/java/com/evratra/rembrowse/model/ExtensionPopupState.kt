package com.evratra.rembrowse.model

/**
 * State of an active extension popup/action window.
 */
data class ExtensionPopupState(
    val extensionId: String,
    val extensionName: String,
    val sessionId: String,
    val contentWidth: Int? = null,
    val contentHeight: Int? = null
)
