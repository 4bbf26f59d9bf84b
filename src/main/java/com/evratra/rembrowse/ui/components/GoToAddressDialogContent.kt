package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.evratra.rembrowse.ui.theme.RemDimens
import com.evratra.rembrowse.util.UrlResolver

/**
 * Content of the Go To Address popup: an address / search input with a keyboard-driven list of
 * suggestions below it.
 *
 * The field state — `value`, `highlightedIndex` (0 = the typed text itself) and
 * `editedSinceOpen` — is owned by the caller and passed in. Esc dismisses; [onEnterTaken] is
 * called before Enter is handled.
 */
internal class GoToAddressDialogContent(
    private val text: String,
    private val suggestions: List<PaletteCommand>,
    private val onNavigate: (String) -> Unit,
    private val onNavigateInNewTab: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onEnterTaken: () -> Unit,
    private val colors: ColorScheme,
    private val value: MutableState<TextFieldValue>,
    private val highlightedIndex: MutableIntState,
    private val editedSinceOpen: MutableState<Boolean>,
    private val inputFocus: FocusRequester,
    private val listState: LazyListState,
) {
    // Opens the highlighted suggestion, or the typed text while row 0 (the input itself) is highlighted.
    private fun go() {
        // The index is read before onDismiss runs, so the row opened is the one highlighted when
        // Enter was pressed, whatever dismissing does to the shared state.
        val index = highlightedIndex.intValue
        // The popup is closed on every path, including when the text is blank and nothing is
        // opened.
        onDismiss()
        // Index 0 is the typed text, so index i opens suggestions[i - 1]: with three suggestions,
        // index 3 opens suggestions[2]. An index outside 1..size falls back to the typed text.
        if (index in 1..suggestions.size) {
            suggestions[index - 1].action()
        } else if (text.isNotBlank()) {
            // Blank or whitespace-only text with no highlighted suggestion just closes the popup.
            onNavigate(text)
        }
    }

    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Input row — a plain un-decorated BasicTextField in a FIELD_HEIGHT row.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(FIELD_HEIGHT)
                        .padding(horizontal = 18.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The address row's leading icon: a globe for an input that resolves to a URL,
                // a magnifier while it is empty or resolves to a search.
                val isSearchShaped =
                    text.isEmpty() ||
                        UrlResolver.resolveInput(text).startsWith(UrlResolver.DEFAULT_SEARCH_ENGINE_PREFIX)
                Icon(
                    imageVector =
                        if (isSearchShaped) {
                            Icons.Outlined.Search
                        } else {
                            Icons.Outlined.Language
                        },
                    contentDescription = null,
                    modifier = Modifier.size(RemDimens.iconSize),
                    tint = colors.onSurfaceVariant,
                )
                Spacer(Modifier.width(12.dp))
                // A hardware Enter is caught by onPreviewKeyEvent, which calls onEnterTaken and
                // then go(). The IME Go action calls go() directly, without onEnterTaken.
                // lastIndex is suggestions.size because index 0 is taken by the input, so the
                // highest index is one per suggestion.
                BasicTextField(
                    value = value.value,
                    onValueChange = { incoming ->
                            // "Paste onto one line" — see [pastedOnOneLine]; collapse any pasted
                            // newline immediately so it never lands in the field.
                            val next =
                                if (incoming.text.any { it == '\n' || it == '\r' }) {
                                    val collapsed = pastedOnOneLine(incoming.text)
                                    // The cursor is moved to the end because the incoming
                                    // selection offsets refer to the uncollapsed text. After
                                    // collapsing, those offsets can point past the new end.
                                    TextFieldValue(collapsed, selection = TextRange(collapsed.length))
                                } else {
                                    incoming
                                }
                            if (next.text != value.value.text) {
                                // The query changed → mark it edited.
                                editedSinceOpen.value = true
                                // Reset the highlight to the typed text (index 0). Moving the
                                // cursor WITHOUT changing the text (arrow keys only touch the
                                // selection) must NOT cancel an active highlight.
                                highlightedIndex.intValue = 0
                            }
                            value.value = next
                    },
                    modifier =
                        Modifier
                            .weight(1f)
                            .focusRequester(inputFocus)
                            .testTag("go_to_address_input")
                            .semantics {
                                // This is the spoken label for the undecorated field, which has no
                                // visible label of its own.
                                contentDescription = "Address or search"
                            }
                            // Keys are intercepted at the field level: Esc dismisses, ↓/↑ move
                            // the highlight, Enter goes to the highlighted row or the typed text,
                            // Ctrl+Enter opens the typed text in a new tab.
                            .onPreviewKeyEvent { event ->
                                navigateSuggestionsOrDismiss(
                                    event = event,
                                    highlightedIndex = highlightedIndex,
                                    lastIndex = suggestions.size,
                                    onDismiss = onDismiss,
                                    onEnterTaken = {
                                        onEnterTaken()
                                        go()
                                    },
                                    onEnterInNewTabTaken = {
                                        onEnterTaken()
                                        activateInNewTab(
                                            text = text,
                                            onNavigateInNewTab = onNavigateInNewTab,
                                            onDismiss = onDismiss,
                                        )
                                    },
                                )
                            },
                    enabled = true,
                    readOnly = false,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface),
                    keyboardOptions =
                        KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Go,
                        ),
                    keyboardActions =
                        KeyboardActions(
                            onGo = {
                                go()
                            },
                        ),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.primary),
                    decorationBox = { inner ->
                        DecorationBox(
                            colors = colors,
                            value = value,
                            innerTextField = inner,
                        )
                    },
                )
            }

            // Suggestions below the input row, only rendered when there is something to show.
            // The divider is the input↔suggestions seam.
            if (suggestions.isNotEmpty()) {
                // The divider and list are left out entirely when there are no suggestions, so the
                // popup shrinks to the input row alone.
                HorizontalDivider(color = colors.outlineVariant)
                // With fill = false the list takes only the height its rows need, up to the space
                // left in the column, and scrolls beyond that.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false).padding(8.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Suggestion ids are used as list keys, so they must be unique within one
                    // list: LazyColumn rejects duplicate keys. Stable keys also keep each row's
                    // identity when the list changes as the query is typed.
                    items(
                        suggestions.size,
                        key = { index -> itemKey({ _, item -> (item as PaletteCommand).id }, suggestions, index) },
                        contentType = { index -> contentType(suggestions, index) },
                    ) { i ->
                        val item = suggestions[i]
                        // Row 0 is the typed text, so suggestion i is highlighted at index i + 1.
                        PaletteRow(
                            command = item,
                            selected = highlightedIndex.intValue == i + 1,
                            onClick = {
                                    onDismiss()
                                    item.action()
                                },
                        )
                    }
                }
            }
        }
    }
}
