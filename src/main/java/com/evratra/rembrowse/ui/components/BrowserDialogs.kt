/*
 * Shows the dialogs a page can raise, a bookmarks list and a shared primary button, all built with
 * Compose Material 3. PagePromptDialog branches on the PagePrompt subtype and renders an
 * AlertDialog or ChoicePromptDialog for each one, except FilePicker, which renders nothing. Each
 * button shown here first calls a prompt callback (onResult or onDismiss) and then onResolved, so
 * the prompt gets its answer before the caller clears the dialog. Typed text and choice selections
 * live in remember blocks keyed on prompt.id, so a new prompt starts fresh while recomposition
 * keeps the user's input. ChoiceRow draws single rows for choice lists, and BookmarksDialog shows
 * either an empty state or a lazy list of bookmarks.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BookmarkItem
import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.PromptOption
import com.evratra.rembrowse.ui.theme.RemDimens

/**
 * Renders a prompt raised by the current page and reports the user's resolution.
 */
@Composable
fun PagePromptDialog(
    prompt: PagePrompt,
    originLabel: String,
    onResolved: () -> Unit,
) {
    // A null or blank title falls back to a title built from originLabel. For example, a title of
    // "  " with originLabel "Docs" gives "Docs says" for an Alert and "Docs asks" for a Confirm.
    val pageTitle = prompt.title?.takeIf { it.isNotBlank() }
    // The dismiss handlers go through pagePromptDialogDismiss, which runs `prompt.onDismiss()`
    // first and then `onResolved`. So the prompt hears the dismissal before the dialog is
    // resolved. An Alert never reports a result, even from its OK button.
    when (prompt) {
        is PagePrompt.Alert -> AlertDialog(
            onDismissRequest = AlertPromptDismiss(prompt, onResolved),
            title = { PromptTitle(pageTitle ?: "$originLabel says") },
            text = { PromptMessage(prompt.message) },
            confirmButton = {
                PrimaryDialogButton("OK") { pagePromptDialogDismiss(prompt, onResolved) }
            },
        )

        is PagePrompt.Confirm -> AlertDialog(
            onDismissRequest = { pagePromptDialogDismiss(prompt, onResolved) },
            title = { PromptTitle(pageTitle ?: "$originLabel asks") },
            text = { PromptMessage(prompt.message) },
            confirmButton = {
                PrimaryDialogButton("OK") {
                    // OK reports true before resolving. Cancel reports false the same way, but a
                    // dismiss request such as back or an outside tap goes through
                    // pagePromptDialogDismiss, so it calls onDismiss rather than onResult(false).
                    prompt.onResult(true)
                    onResolved()
                }
            },
            dismissButton = {
                TextButton(onClick = { prompt.onResult(false);  onResolved() }) {
                    Text("Cancel")
                }
            },
        )

        is PagePrompt.TextInput -> {
            // Keyed on prompt.id, so a prompt with a new id starts from its own defaultValue.
            // Recompositions for the same prompt keep whatever the user has typed.
            var value by remember(prompt.id) { mutableStateOf(prompt.defaultValue) }
            // The OK button and the keyboard Done action share this lambda, so both report the
            // field's value at the moment they are invoked.
            val submit = { prompt.onResult(value); onResolved() }

            AlertDialog(
                onDismissRequest = TextInputPromptDismiss(prompt, onResolved),
                title = { PromptTitle(pageTitle ?: "$originLabel asks") },
                text = {
                    TouchpadAsMouseInDialog()
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        PromptMessage(prompt.message)

                        OutlinedTextField(
                            value = value,
                            onValueChange = { value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Value") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { submit() }),
                        )
                    }
                },
                confirmButton = { PrimaryDialogButton("OK", onClick = submit) },
                dismissButton = {
                    TextButton(onClick = { prompt.onDismiss();
                        onResolved() }) { Text("Cancel") }
                },
            )
        }

        is PagePrompt.Authentication -> {
            // The username starts from the prompt's default. The password field below always
            // starts empty and is never prefilled.
            var username by remember(prompt.id) { mutableStateOf(prompt.defaultUsername) }
            var password by remember(prompt.id) { mutableStateOf("") }
            // When passwordOnly hides the username field, the username passed here is still
            // prompt.defaultUsername, because nothing else can change it.
            val submit = { prompt.onResult(username, password); onResolved() }

            AlertDialog(
                onDismissRequest = AuthenticationPromptDismiss(prompt, onResolved),
                title = { PromptTitle(pageTitle ?: "Sign in to $originLabel") },
                text = {
                    TouchpadAsMouseInDialog()
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        PromptMessage(prompt.message)

                        // Shown only when the prompt flags a failed earlier attempt. It sits above
                        // the fields so it is visible before the user retypes.
                        if (prompt.previousAttemptFailed) {
                            Text(
                                "That didn't work. Check your details and try again.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }

                        // The username field sets ImeAction.Next but has no keyboardActions. Only
                        // the password field submits from the keyboard.
                        if (!prompt.passwordOnly) {
                            OutlinedTextField(
                                value = username,
                                onValueChange = { username = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Username") },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(
                                    imeAction = ImeAction.Next,
                                ),
                            )
                        }

                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Password") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(onDone = { submit() }),
                        )
                    }
                },
                confirmButton = { PrimaryDialogButton("Sign in", onClick = submit) },
                dismissButton = {
                    TextButton(onClick = { prompt.onDismiss();
                        onResolved() }) { Text("Cancel") }
                },
            )
        }

        is PagePrompt.Choice -> ChoicePromptDialog(
            prompt = prompt,
            onDismiss = { pagePromptDialogDismiss(prompt, onResolved) },
            onResolved = onResolved,
        )

        // No dialog is rendered for file pickers.
        is PagePrompt.FilePicker -> Unit
    }
}

/** Tells the prompt it was dismissed, then resolves the dialog. */
internal fun pagePromptDialogDismiss(prompt: PagePrompt, onResolved: () -> Unit) {
    // The order matters: the prompt hears the dismissal first, and only then does the caller
    // resolve and remove the dialog. Both the Alert OK button and the Choice dialog's dismiss path
    // rely on this order.
    prompt.onDismiss()
    onResolved()
}

/**
 * Shows a Choice prompt as a scrollable option list inside RemDialog. The options are rendered by
 * index through ChoicePromptItemContent, which receives the shared selectedIds list and
 * onResolved. In multiple mode a Cancel and Done row below the list reports the collected ids. In
 * single mode there is no Done button, only bottom spacing.
 */
@Composable
private fun ChoicePromptDialog(
    prompt: PagePrompt.Choice,
    onDismiss: () -> Unit,
    onResolved: () -> Unit,
) {
    val multiple = prompt.multiple
    val colors = MaterialTheme.colorScheme

    // Starts from the options marked as selected that can actually be selected.
    val selectedIds = remember(prompt.id) {
        // A state list, so changes made by the item content recompose the rows and the Done button
        // reads the current set.
        mutableStateListOf<String>().apply {
            // Only options that are both pre-selected and selectable are seeded. For example,
            // options A (selected, selectable), B (selected, not selectable) and C (not selected)
            // start with just A's id.
            addAll(prompt.options.filter { it.selected && it.isSelectable }.map { it.id })
        }
    }

    // The width is capped at 420dp and the height at 560dp, so a long option list scrolls inside
    // the dialog instead of growing past those bounds.
    RemDialog(

        title = prompt.title?.takeIf { it.isNotBlank() } ?: "Choose an option",

        onDismiss = onDismiss,

        maxWidth = 420.dp,

        maxHeight = 560.dp,

        testTag = "choice_prompt",

    ) {

        // weight with fill = false lets the list take no more than the space left after the button
        // row, while a short list still shrinks to fit its content.
        LazyColumn(

            modifier = Modifier.weight(1f, fill = false),

        ) {

            // Separators and group headers get their own rows; the click guard in the item
            // content repeats the disabled check, so a disabled option is never toggled or reported.
            val itemContent = ChoicePromptItemContent(prompt.options, colors, prompt, selectedIds, onResolved)
            // There is one lazy item per option, addressed by its index into prompt.options, and
            // no key is supplied. Rows are therefore identified by position.
            items(prompt.options.size, contentType = ChoicePromptNoContentType(prompt.options)) { index ->
                itemContent(this, index)
            }

        }

        // Only multiple mode needs explicit confirmation. Its Cancel button uses the same
        // onDismiss as the dialog's own dismiss request.
        if (multiple) {

            Row(

                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),

                horizontalArrangement = Arrangement.End,

            ) {

                TextButton(onClick = onDismiss) { Text("Cancel") }

                Spacer(Modifier.width(8.dp))

                // toList copies the current ids, so the reported list does not follow later
                // changes to the state list.
                PrimaryDialogButton(label = "Done", onClick = {
                    prompt.onResult(selectedIds.toList())
                    onResolved()
                })

            }

        } else {

            // In single mode nothing follows the list except this spacing below it.
            Spacer(Modifier.height(8.dp))

        }

    }

}

@Composable
private fun PromptTitle(text: String) {
    // Titles are limited to two lines and long page-supplied titles end in an ellipsis.
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun PromptMessage(text: String?) {
    // Null, empty or whitespace-only messages render nothing. Other messages are cut at 12 lines
    // with an ellipsis.
    if (!text.isNullOrBlank()) {
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 12,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws one option row where the whole row is the click target, at least 48dp tall. In multiple
 * mode it is a toggleable with checkbox semantics, and otherwise a selectable with radio
 * semantics. Both are disabled when option.isSelectable is false, so taps on such rows do not call
 * onClick.
 */
@Composable
internal fun ChoiceRow(
    option: PromptOption,
    multiple: Boolean,
    checked: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val selectable = option.isSelectable
    // toggleable's onValueChange ignores the new value and just calls onClick. The caller decides
    // what checked becomes.
    val interactive = if (multiple) {
        Modifier.toggleable(
            value = checked,
            enabled = selectable,
            role = Role.Checkbox,
            onValueChange = { onClick() },
        )
    } else {
        Modifier.selectable(
            selected = checked,
            enabled = selectable,
            role = Role.RadioButton,
            onClick = onClick,
        )
    }
    // Indented options get a 36dp start padding instead of 20dp, which offsets them under their
    // group.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(interactive)
            .padding(
                start = if (option.indented) 36.dp else 20.dp,
                end = 16.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the label fill the row, which pushes the trailing checkbox or icon to
        // the end. Non-selectable options are drawn at 38% alpha of onSurface.
        Text(
            option.label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = if (selectable) colors.onSurface else colors.onSurface.copy(alpha = 0.38f),
        )
        // onCheckedChange is null, so the checkbox takes no clicks of its own. A tap reaches only
        // the row's toggleable and calls onClick once.
        if (multiple) {
            Checkbox(checked = checked, onCheckedChange = null, enabled = selectable)
        } else if (checked) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(RemDimens.iconSize),
                tint = colors.primary,
            )
        } else {
            // Keep single-select labels aligned with checkbox rows.
            Box(modifier = Modifier.size(RemDimens.iconSize))
        }
    }
}

// Lists saved bookmarks, with an empty state when there are none.
@Composable
fun BookmarksDialog(
    bookmarks: List<BookmarkItem>,
    onOpenBookmark: (url: String) -> Unit,
    onRemoveBookmark: (id: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme

    // Lists the given bookmarks in a RemDialog. Opening, removing and dismissing are all passed to
    // BookmarkItemContent as callbacks, so this dialog holds no state of its own.
    RemDialog(
        title = "Bookmarks",
        onDismiss = onDismiss,
        testTag = "bookmarks_dialog",
    ) {

        // An empty list shows an icon, a heading and a hint in place of the LazyColumn.
        if (bookmarks.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Icon(
                    imageVector = Icons.Outlined.StarBorder,
                    contentDescription = null,
                    tint = colors.onSurfaceVariant,
                    modifier = Modifier.size(32.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text("No bookmarks yet", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Use the star next to the address bar to save the page you're on.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.padding(bottom = 8.dp)
            ) {
                val itemContent = BookmarkItemContent(bookmarks, onOpenBookmark, onDismiss, onRemoveBookmark, colors)
                // Keys are derived from each bookmark's id, so when one is removed the remaining
                // rows keep their identity instead of shifting by index.
                items(
                    bookmarks.size,
                    key = BookmarkKeyLambda({ it.id }, bookmarks),
                    contentType = BookmarkContentTypeLambda(BookmarkNoContentType, bookmarks),
                ) { index -> itemContent(this, index) }
            }
        }

    }
}

/**
 * Wraps a Material 3 Button with a single text label. It is enabled by default, and the modifier
 * is passed through unchanged.
 */
@Composable
fun PrimaryDialogButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick, modifier = modifier, enabled = enabled
    ) {
        Text(label)
    }
}
