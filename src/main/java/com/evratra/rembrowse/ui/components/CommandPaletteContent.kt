/*
 * Renders the command palette as a search row, a divider, then either a "No matching commands"
 * message or a scrolling list of results. The caller owns the query and highlighted-index state,
 * and the text field, key handler, decoration and item rows all read or write that same state.
 * Each edit stores the new text and moves the highlight back to the first result. Key events reach
 * CommandPaletteKeyHandler before the field handles them, and the IME Go action runs the
 * highlighted command through runCommand with onDismiss.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.ui.theme.RemDimens

/**
 * The results list is fixed for an instance, so the list, the key handler and the Go action all
 * work from the list passed in here.
 */
internal class CommandPaletteContent(
    private val colors: ColorScheme,
    private val results: List<PaletteCommand>,
    private val listState: LazyListState,
    private val onDismiss: () -> Unit,
    private val inputFocus: FocusRequester,
    private val query: MutableState<String>,
    private val highlighted: MutableIntState,
) {
    /**
     * As an operator, invoke lets callers treat an instance like a composable function, writing
     * content() inside their own layout.
     */
    @Composable
    operator fun invoke() {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Search,
                    contentDescription = null,
                    tint = colors.onSurfaceVariant,
                    modifier = Modifier.size(RemDimens.iconSize),
                )
                Spacer(Modifier.width(12.dp))
                // Resetting highlighted to 0 on each edit keeps the index inside the new result
                // list. The Go action uses getOrNull, so an index outside the list does nothing.
                // For example, highlighted 3 with two results runs no command, and neither does
                // any index on an empty list.
                BasicTextField(
                    value = query.value,
                    onValueChange = { query.value = it; highlighted.intValue = 0 },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface),
                    cursorBrush = SolidColor(colors.primary),
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(inputFocus)
                        .testTag("command_palette_input")
                        .semantics { contentDescription = "Command, search or address" }
                        .onPreviewKeyEvent(CommandPaletteKeyHandler(results, highlighted)),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go, autoCorrectEnabled = false),
                    keyboardActions = KeyboardActions(onGo = {
                        results.getOrNull(highlighted.intValue)?.let { runCommand(onDismiss, it) }
                    }),
                    decorationBox = { inner -> CommandPaletteDecoration(colors, query)(inner) },
                )
            }
            HorizontalDivider(color = colors.outlineVariant)
            // An empty list shows only the message, so the LazyColumn, its keys and the item
            // content are built only when there is at least one result.
            if (results.isEmpty()) {
                Text(
                    "No matching commands",
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The list grows to at most 360dp and scrolls beyond that. Its scroll position
                // lives in the caller's listState.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.heightIn(max = 360.dp).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The item content is built once per run of the list content and is then
                    // shared by every row, which passes it the row index.
                    val itemContent = CommandPaletteItemContent(results, onDismiss, highlighted)
                    // Rows are keyed by each command's id. Compose requires lazy list keys to be
                    // unique, so two results with the same id would fail here.
                    items(
                        results.size,
                        key = CommandPaletteItemKey({ _, item -> item.id }, results),
                        contentType = CommandPaletteItemContentType(results),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }
}
