package com.evratra.rembrowse.model

/**
 * A dialog requested by a page in a tab. `onDismiss` is called when the dialog is closed without an
 * answer; the variants that take an answer pass it to `onResult`.
 */
sealed interface PagePrompt {
    /**
     * Prompts are data classes, so equality and hashing cover every field, the callback lambdas
     * included; two prompts with equal text but different callbacks are not equal.
     */
    val id: String
    val tabId: String
    /**
     * This is the only callback Alert has. The other variants keep it apart from onResult, so one
     * of the two is called for each prompt.
     */
    val onDismiss: () -> Unit

    /** The title of this prompt, null when none was given. */
    val title: String?

    data class Alert(
        override val id: String,
        override val tabId: String,
        override val title: String?,
        val message: String?,
        override val onDismiss: () -> Unit,
    ) : PagePrompt

    data class Confirm(
        override val id: String,
        override val tabId: String,
        override val title: String?,
        val message: String?,
        val onResult: (Boolean) -> Unit,
        override val onDismiss: () -> Unit,
    ) : PagePrompt

    /**
     * The result type is nullable, unlike defaultValue, so a caller must handle null separately
     * from an empty string.
     */
    data class TextInput(
        override val id: String,
        override val tabId: String,
        override val title: String?,
        val message: String?,
        val defaultValue: String,
        val onResult: (String?) -> Unit,
        override val onDismiss: () -> Unit,
    ) : PagePrompt

    /** A single- or multi-choice list. */
    data class Choice(
        override val id: String,
        override val tabId: String,
        override val title: String?,
        val message: String?,
        val multiple: Boolean,
        val options: List<PromptOption>,
        val onResult: (List<String>) -> Unit,
        override val onDismiss: () -> Unit,
    ) : PagePrompt

    /** A file picker, optionally limited to [mimeTypes] and allowing [multiple] files. */
    data class FilePicker(
        override val id: String,
        override val tabId: String,
        override val title: String?,
        val multiple: Boolean,
        val mimeTypes: List<String>,
        val onResult: (List<String>?) -> Unit,
        override val onDismiss: () -> Unit,
        val message: String? = null,
    ) : PagePrompt

    /**
     * An authentication prompt asking for a username and a password. [passwordOnly] marks the variant
     * without a username field. [defaultUsername] pre-fills the username field, and
     * [previousAttemptFailed] tells that an earlier attempt for this request was rejected.
     */
    data class Authentication(
        override val id: String,
        override val tabId: String,
        override val title: String?,
        val message: String?,
        val passwordOnly: Boolean,
        val defaultUsername: String,
        val previousAttemptFailed: Boolean,
        val onResult: (String?, String?) -> Unit,
        override val onDismiss: () -> Unit,
    ) : PagePrompt
}
