package com.evratra.rembrowse.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.getSelectedText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.ui.theme.RemDimens
import com.evratra.rembrowse.util.UrlResolver
import kotlinx.coroutines.launch

/**
 * Largest distance allowed between two presses for them to count as a double press that selects
 * the whole address.
 */
private val DoubleClickSlop = 50.dp

// ── Address pill ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun AddressPill(
    tab: BrowserTab,
    url: String,
    isFocused: Boolean,
    focusRequester: FocusRequester,
    onTextChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    /** Shown instead of the display form of [url] while the field is not focused. */
    displayText: String? = null,
) {
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val viewConfiguration = LocalViewConfiguration.current
    val density = LocalDensity.current

    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography

    val browseText = if (isFocused) {
        url
    } else {
        displayText ?: UrlResolver.toDisplayUrl(url)
    }
    // Not keyed on browseText, so later changes arrive only through the effect below. Starts with
    // the cursor at the start rather than selecting the text.
    var fieldValue by remember { mutableStateOf(TextFieldValue(browseText, TextRange.Zero)) }
    val focusPresses = remember { AddressFieldPresses() }
    var longPressMenuAt by remember { mutableStateOf<Offset?>(null) }

    // Applies an edit to the field and reports the new text when it differs from the page URL.
    fun edit(next: TextFieldValue) {
        fieldValue = next
        // onTextChange is never called when the edited text equals url, including when an edit
        // restores it exactly.
        if (next.text != url) onTextChange(next.text)
    }

    LaunchedEffect(isFocused) {
        // Leaving the field resets it to the bar label and closes the menu.
        if (!isFocused) {
            // browseText here is the unfocused label, displayText or the display form of url.
            fieldValue = TextFieldValue(browseText)
            longPressMenuAt = null
        }
    }

    // The inequality check stops a matching value from replacing fieldValue, which would discard
    // the current selection. While focused, the new text is merged through
    // withTextKeepingSelection rather than reset.
    LaunchedEffect(browseText) {
        if (fieldValue.text != browseText) {
            fieldValue = when {
                isFocused -> withTextKeepingSelection(fieldValue, browseText)
                else -> TextFieldValue(browseText, TextRange.Zero)
            }
        }
    }

    val borderColor by animateColorAsState(
        if (isFocused) colors.primary else colors.outlineVariant,
        label = "addressBorder",
    )

    val pillModifier = modifier
        .height(RemDimens.controlSize)
        .clip(CircleShape)
        .background(colors.surface)
        .border(
            width = if (isFocused) 1.5.dp else 1.dp,
            color = borderColor,
            shape = CircleShape,
        )
        .padding(start = 14.dp, end = 14.dp)

    Row(
        modifier = pillModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        AddressStatusIcon(tab, isFocused)
        Spacer(Modifier.width(10.dp))
        Box(
            Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart,
        ) {
            BasicTextField(
                value = fieldValue,
                onValueChange = { edit(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("omnibox_input")
                    .semantics {
                        // Exposes the test tag as a resource id to UI Automator.
                        testTagsAsResourceId = true
                    }
                    .focusRequester(focusRequester)
                    .onFocusChanged { state ->
                        onFocusChange(state.isFocused)
                        if (state.isFocused) {
                            // Select the whole address once the field has taken focus.
                            scope.launch {
                                // Launched rather than assigned inline, so it runs after this
                                // callback returns and selects the full text held at that point.
                                fieldValue = fieldValue.copy(selection = TextRange(0, fieldValue.text.length))
                            }
                        }
                    }
                    .pointerInput(Unit) {
                        // Pointer positions are in pixels. At density 2.0, 50.dp becomes 100 px.
                        val slopPx = with(density) { DoubleClickSlop.toPx() }
                        awaitEachGesture {
                            // Also sees presses the text field's own handling has already
                            // consumed.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // A timeout yields null, so released is false. A cancelled press still
                            // ends the block with true and is treated as released.
                            val released = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                                waitForUpOrCancellation()
                                true
                            } ?: false
                            if (!released) {
                                // Held past the long-press timeout: open the context menu at the press.
                                focusRequester.requestFocus()
                                // Position is local to the text field, which is where the menu is
                                // anchored.
                                longPressMenuAt = down.position
                            } else {
                                // A second press close to the first selects the whole address.
                                val second = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) {
                                    awaitFirstDown(requireUnconsumed = false)
                                }
                                // Example: downs at (10,10) and (40,50) are 50 px apart, within a
                                // 100 px slop.
                                if (second != null && (second.position - down.position).getDistance() <= slopPx) {
                                    scope.launch {
                                        fieldValue = fieldValue.copy(
                                            selection = TextRange(0, fieldValue.text.length),
                                        )
                                    }
                                }
                            }
                        }
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                            // The first Escape only closes an open menu. Escape with no menu ends
                            // editing through onDone.
                            if (longPressMenuAt != null) {
                                longPressMenuAt = null
                            } else {
                                onDone()
                            }
                            // Consumed, so the field never receives the Escape.
                            true
                        } else {
                            // Every other key reaches the text field unchanged.
                            false
                        }
                    },
                singleLine = true,
                textStyle = typography.bodyMedium.copy(color = colors.onSurface),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction    = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = {
                    onSubmit()
                    onDone()
                }),
                cursorBrush = SolidColor(colors.primary),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn beneath the inner field and only while the text is
                        // empty.
                        if (fieldValue.text.isEmpty()) {
                            Text(
                                text = "Search or enter a web address",
                                color = colors.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = typography.bodyMedium,
                            )
                        }
                        innerTextField()
                    }
                },
            )

            longPressMenuAt?.let { offset ->
                val hasSelection = fieldValue.selection.length > 0
                val hasText = fieldValue.text.isNotEmpty()
                // Read on each recomposition while the menu is open.
                val canPaste = clipboard.hasText()
                AddressFieldMenu(
                    offset,
                    hasSelection,
                    hasText,
                    canPaste,
                    {
                        // Copies before removing. Going through edit reports the shortened text.
                        clipboard.setText(fieldValue.getSelectedText())
                        edit(replaceSelection(fieldValue, ""))
                    },
                    {
                        clipboard.setText(fieldValue.getSelectedText())
                    },
                    {
                        // A missing clip becomes an empty string. An empty result leaves the field
                        // untouched.
                        val pasted = pastedOnOneLine(clipboard.getText()?.text ?: "")
                        if (pasted.isNotEmpty()) {
                            edit(replaceSelection(fieldValue, pasted))
                        }
                    },
                    {
                        // Submits only if something was pasted. edit runs first, so onTextChange
                        // has the new text before onSubmit, unless that text equals url.
                        val pasted = pastedOnOneLine(clipboard.getText()?.text ?: "")
                        if (pasted.isNotEmpty()) {
                            edit(replaceSelection(fieldValue, pasted))
                            onSubmit()
                            onDone()
                        }
                    },
                    {
                        // Selection only, so this bypasses edit and reports nothing.
                        fieldValue = fieldValue.copy(selection = TextRange(0, fieldValue.text.length))
                    },
                    {
                        longPressMenuAt = null
                    },
                )
            }
        }

    }
}
