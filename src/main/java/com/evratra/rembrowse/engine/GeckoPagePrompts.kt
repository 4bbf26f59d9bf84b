/*
 * Turns each GeckoView page prompt for one tab into a PagePrompt model, hands it to the
 * SessionEventListener, and returns a GeckoResult that stays pending until the UI answers. Each
 * prompt handled here except folder pickers goes through present, which makes a fresh request id
 * and a Completer, reports GeckoView's own dismissal to the listener under that id, and builds the
 * model with callbacks that resolve the Completer. That Completer is the only state the model's
 * callbacks share with the returned result, and whichever callback fires first settles it. File
 * answers are copied through UploadCache first, so that result settles only when the copy callback
 * returns the files.
 */
package com.evratra.rembrowse.engine

import android.content.Context
import android.net.Uri
import android.util.Log

import com.evratra.rembrowse.data.UploadCache
import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.PromptOption

import java.util.UUID

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

// Bridges GeckoView page prompts to PagePrompt models shown by the UI; the
// UI answers through a Completer that resolves the GeckoView result.

class GeckoPagePrompts(
    private val tabId: String,
    private val listener: SessionEventListener,
    private val context: Context,
    private val uploads: UploadCache,
) : GeckoSession.PromptDelegate {

    /**
     * Shared lifecycle for every prompt: ties the dismiss callback to our
     * request id, and hands the UI a [Completer] that resolves the prompt.
     */
    private fun present(
        prompt: GeckoSession.PromptDelegate.BasePrompt,
        toModel: (requestId: String, completer: Completer) -> PagePrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
        // A new id per call lets the UI tell concurrent prompts apart and lets onPromptDismissed
        // name exactly this prompt.
        val requestId = UUID.randomUUID().toString()
        val completer = Completer(GeckoResult())
        // The delegate is set before the model is published, so a dismissal from GeckoView that
        // arrives after the UI has the prompt is reported under the same id.
        prompt.delegate =
            object : GeckoSession.PromptDelegate.PromptInstanceDelegate {
                override fun onPromptDismiss(prompt: GeckoSession.PromptDelegate.BasePrompt) {
                    listener.onPromptDismissed(requestId)
                }
            }
        // toModel runs synchronously, so the model's callbacks capture this completer; if the UI
        // answers inside onPromptRequested, the returned result is already complete, because it is
        // the same object.
        listener.onPromptRequested(toModel(requestId, completer))
        // This result stays pending until the UI calls onResult or onDismiss through the
        // completer.
        return completer.result
    }

    override fun onAlertPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.AlertPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> =
        present(prompt) { requestId, completer ->
            PagePrompt.Alert(
                id = requestId,
                tabId = tabId,
                title = prompt.title,
                message = prompt.message,
                onDismiss = { completer.complete { prompt.dismiss() } },
            )
        }

    /**
     * The UI's boolean is passed to confirm as one of two fixed values: true gives 0 and false
     * gives 2.
     */
    override fun onButtonPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.ButtonPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> =
        present(prompt) { requestId, completer ->
            PagePrompt.Confirm(
                id = requestId,
                tabId = tabId,
                title = prompt.title,
                message = prompt.message,
                onResult = { confirmed ->
                    completer.complete { prompt.confirm(if (confirmed) 0 else 2) }
                },
                onDismiss = { completer.complete { prompt.dismiss() } },
            )
        }

    /**
     * A null defaultValue becomes an empty string, so the UI always gets text to prefill.
     */
    override fun onTextPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.TextPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> =
        present(prompt) { requestId, completer ->
            PagePrompt.TextInput(
                id = requestId,
                tabId = tabId,
                title = prompt.title,
                message = prompt.message,
                defaultValue = prompt.defaultValue.orEmpty(),
                onResult = { value ->
                    // A null value is no answer.
                    completer.complete { if (value == null) prompt.dismiss() else prompt.confirm(value) }
                },
                onDismiss = { completer.complete { prompt.dismiss() } },
            )
        }

    /**
     * Both flags are read from the same authOptions.flags value, with a bitwise test, so either
     * flag can be set independently of the other.
     */
    override fun onAuthPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.AuthPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> =
        present(prompt) { requestId, completer ->
            val options = prompt.authOptions
            // Flag 0x8: only a password is asked for.
            val passwordOnly = options.flags and 8 != 0
            // passwordOnly is computed once and reused in onResult, so the confirm overload
            // matches the form the UI was shown.
            PagePrompt.Authentication(
                id = requestId,
                tabId = tabId,
                title = prompt.title,
                message = prompt.message,
                passwordOnly = passwordOnly,
                defaultUsername = options.username.orEmpty(),
                // Flag 0x10: a previous attempt failed.
                previousAttemptFailed = options.flags and 0x10 != 0,
                onResult = { username, password ->
                    completer.complete {
                        // Only the password is sent, and any username the UI returns is dropped.
                        if (passwordOnly) {
                            prompt.confirm(password.orEmpty())
                        } else {
                            // Null fields become empty strings, so confirm always gets two
                            // non-null values.
                            prompt.confirm(username.orEmpty(), password.orEmpty())
                        }
                    }
                },
                onDismiss = { completer.complete { prompt.dismiss() } },
            )
        }

    // <select> lists; type 3 is a multiple-choice list.
    override fun onChoicePrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.ChoicePrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> =
        present(prompt) { requestId, completer ->
            val multiple = prompt.type == 3
            // The list is filled in place by flattenChoices before the model is built, and the
            // model keeps this same list.
            val options = mutableListOf<PromptOption>()
            // Top-level choices start outside any group, so they are not indented.
            flattenChoices(prompt.choices, inGroup = false, into = options)
            PagePrompt.Choice(
                id = requestId,
                tabId = tabId,
                title = prompt.title,
                message = prompt.message,
                multiple = multiple,
                options = options,
                onResult = { ids ->
                    completer.complete {
                        // A multiple list confirms with every id, even an empty array. A single
                        // list confirms only the first id, so ids ["a","b"] confirm "a", and an
                        // empty list dismisses the prompt.
                        when {
                            multiple -> prompt.confirm(ids.toTypedArray())
                            ids.isNotEmpty() -> prompt.confirm(ids.first())
                            else -> prompt.dismiss()
                        }
                    }
                },
                onDismiss = { completer.complete { prompt.dismiss() } },
            )
        }

    // Flattens option groups into one list, marking group headers and the
    // options inside them.
    private fun flattenChoices(
        choices: Array<GeckoSession.PromptDelegate.ChoicePrompt.Choice>,
        inGroup: Boolean,
        into: MutableList<PromptOption>,
    ) {
        // Choices keep their order. A group with options x and y becomes [group header, x
        // indented, y indented].
        for (choice in choices) {
            when {
                // Separators get an empty label, and their selected and disabled state is not
                // copied.
                choice.separator -> into += PromptOption(id = choice.id, label = "", isSeparator = true)
                // A non-null items array marks a group. Its header carries disabled but not
                // selected, and the header is not indented even when it is nested.
                choice.items != null -> {
                    into += PromptOption(id = choice.id, label = choice.label, disabled = choice.disabled, isGroupHeader = true)
                    // Recursion marks every option below a group as indented, without recording
                    // depth, so options in nested groups look the same as options in one level.
                    flattenChoices(choice.items!!, inGroup = true, into = into)
                }
                else -> into += PromptOption(
                    id = choice.id,
                    label = choice.label,
                    selected = choice.selected,
                    disabled = choice.disabled,
                    indented = inGroup,
                )
            }
        }
    }

    // <input type=file>. Picked files are copied through UploadCache before
    // being handed to GeckoView; folder pickers (type 3) are dismissed.
    override fun onFilePrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.FilePrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse> {
        // Returns an already-completed result without calling present, so the listener is never
        // told about this prompt.
        if (prompt.type == 3) {
            return GeckoResult.fromValue(prompt.dismiss())
        }
        // Type 2 allows several files. Every other type that reaches here is treated as
        // single-file.
        val multiple = prompt.type == 2
        // The model only builds the picker. The answer resolves the prompt later, inside the
        // UploadCache callback.
        return present(prompt) { requestId, completer ->
            PagePrompt.FilePicker(
                id = requestId,
                tabId = tabId,
                title = prompt.title,
                multiple = multiple,
                mimeTypes = UploadCache.pickerMimeTypes(prompt.mimeTypes?.toList()),
                onResult = { uris ->
                    uploads.copyInBackground(uris.orEmpty().map(Uri::parse)) { files ->
                        // A single-file input takes only the first file.
                        val selected = if (multiple) files else files.take(1)
                        // This runs after copying. If the UI dismissed the prompt in the meantime,
                        // the completer is already done and this answer is ignored.
                        completer.complete {
                            // This is empty when the UI sent null or no URIs, or when the copy
                            // returned no files.
                            if (selected.isEmpty()) {
                                prompt.dismiss()
                            } else {
                                // GeckoView receives file URIs of the cached copies, not the URIs
                                // the UI picked.
                                prompt.confirm(context, selected.map(Uri::fromFile).toTypedArray())
                            }
                        }
                    }
                },
                onDismiss = { completer.complete { prompt.dismiss() } },
            )
        }
    }

    /**
     * Completes the prompt result at most once; later calls are ignored and
     * a failure while completing is logged.
     */
    private class Completer(
        val result: GeckoResult<GeckoSession.PromptDelegate.PromptResponse>,
    ) {
        /**
         * Starts false and is only ever set to true, so one Completer settles its result once.
         */
        private var done = false

        /**
         * The response is a lambda, so prompt.confirm or prompt.dismiss runs only on the first
         * call, and later calls never invoke the prompt again.
         */
        fun complete(response: () -> GeckoSession.PromptDelegate.PromptResponse) {
            if (done) return
            // Set before response() runs, so the completer stays closed even if building the
            // response throws.
            done = true
            try {
                // Both response() and result.complete sit inside the try, so a throw from either
                // is logged and the result can stay pending.
                result.complete(response())
            } catch (t: Throwable) {
                Log.w("GeckoBrowserEngine", "Prompt was already resolved", t)
            }
        }
    }
}
