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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.getSelectedText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.ui.theme.RemDimens
import com.evratra.rembrowse.util.UrlResolver
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Largest distance allowed between two presses for them to count as one click run (a double
 * click that selects a word).
 */
private val DoubleClickSlop = 50.dp

// ── Address pill ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun AddressPill(
    tab: BrowserTab?,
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
    val fieldState = remember { mutableStateOf(TextFieldValue(browseText, TextRange.Zero)) }
    var fieldValue by fieldState
    val focusPresses = remember { AddressFieldPresses() }
    var longPressMenuAt by remember { mutableStateOf<Offset?>(null) }

    // Applies an edit to the field and reports the new text when it differs from the page URL.
    // onTextChange is never called when the edited text equals url, including when an edit
    // restores it exactly.
    fun edit(next: TextFieldValue) = fieldState.addressPillEdit(url, onTextChange, next)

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
                isFocused -> fieldValue.withTextKeepingSelection(browseText)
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
                onValueChange = { addressPillOnValueChange(focusPresses, fieldState, url, onTextChange, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("omnibox_input")
                    .semantics {
                        // Exposes the test tag as a resource id to UI Automator.
                        testTagsAsResourceId = true
                        addressPillDescription(this)
                    }
                    .focusRequester(focusRequester)
                    .onFocusChanged { state ->
                        // Selects the whole address once the field has taken focus and the press
                        // that focused it has ended.
                        addressPillOnFocus(focusPresses, onFocusChange, scope, fieldState, state)
                    }
                    .pointerInput(Unit) {
                        // Pointer positions are in pixels. At density 2.0, 50.dp becomes 100 px.
                        val slopPx = with(density) { DoubleClickSlop.toPx() }
                        awaitEachGesture {
                            // The initial pass sees each press before the text field's own
                            // handling, so a double click is counted before the field selects.
                            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            focusPresses.press(down.uptimeMillis, down.position, viewConfiguration.doubleTapTimeoutMillis, slopPx)
                            // A timeout yields null, so released is false.
                            val released = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                                do {
                                    val change = awaitPointerEvent(PointerEventPass.Initial).changes.first()
                                    focusPresses.move(change.position, viewConfiguration.touchSlop)
                                } while (change.pressed)
                                true
                            } ?: false
                            if (!released) {
                                // Held past the long-press timeout: open the context menu at the press.
                                focusRequester.requestFocus()
                                // Position is local to the text field, which is where the menu is
                                // anchored.
                                longPressMenuAt = down.position
                                waitForUpOrCancellation(PointerEventPass.Initial)
                            }
                            focusPresses.release()
                            // A select-all armed by this press's focus gain runs now it has ended.
                            scope.addressPillSelectAllIfPending(focusPresses, fieldState)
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
                keyboardActions = KeyboardActions(onGo = { addressPillOnKeyboardAction(onSubmit, onDone) }),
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
                        addressPillCut(clipboard, fieldState, url, onTextChange)
                    },
                    {
                        addressPillCopy(clipboard, fieldState)
                    },
                    {
                        // A missing clip becomes an empty string. An empty result leaves the field
                        // untouched.
                        val pasted = pastedOnOneLine(clipboard.getText()?.text ?: "")
                        if (pasted.isNotEmpty()) {
                            edit(fieldValue.replaceSelection(pasted))
                        }
                    },
                    {
                        // Submits only if something was pasted. The edit runs first, so
                        // onTextChange has the new text before onSubmit, unless that text equals url.
                        addressPillPaste(clipboard, fieldState, url, onTextChange, onSubmit, onDone)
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

@Composable
internal fun AddressStatusIcon(tab: BrowserTab?, editing: Boolean) {
  val colors = MaterialTheme.colorScheme
  val modifier = Modifier.size(18.dp)
  when {
    // Checked first, but only outside editing; while editing, a terminal tab shows the search
    // icon.
    !editing && tab != null && tab.isTerminal -> Icon(Icons.Outlined.Terminal, contentDescription = "Terminal",
        tint = colors.primary, modifier = modifier)
    editing || tab == null || tab.isNewTabPage ->
      Icon(Icons.Outlined.Search, contentDescription = null, tint = colors.onSurfaceVariant,
          modifier = modifier)
    tab.isSecure -> Icon(Icons.Outlined.Lock, contentDescription = "Connection is secure",
        tint = colors.onSurfaceVariant, modifier = modifier)
    // Only plain http without a secure connection gets the open lock in the error color; other
    // schemes fall to the info icon.
    UrlResolver.isHttpUrl(tab.url) -> Icon(Icons.Outlined.LockOpen,
        contentDescription = "Connection is not secure", tint = colors.error, modifier = modifier)
    else -> Icon(Icons.Outlined.Info, contentDescription = null, tint = colors.onSurfaceVariant,
        modifier = modifier)
  }
}

/** A small section label used in the split-button menu. */
@Composable
internal fun splitMenuSectionLabel(colors: ColorScheme, text: String) {
  Text(
      text,
      style = MaterialTheme.typography.labelMedium,
      color = colors.onSurfaceVariant,
      modifier = Modifier
          .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp)
          .semantics(mergeDescendants = false) { sectionLabelSemantics() },
  )
}

/** Exposes a split-button's selected state to accessibility. */
internal fun SemanticsPropertyReceiver.splitButtonSelected(selected: Boolean) {
  this.selected = selected
}

/**
 * Selects the field's whole contents on the first complete focus gesture, but never while the
 * finger is still down. The check is deferred to the following frame; the whole text is only
 * selected if the selection is still collapsed by then.
 */
private fun CoroutineScope.addressPillSelectAllIfPending(
  presses: AddressFieldPresses,
  state: MutableState<TextFieldValue>,
) {
  launch {
    // Waits one frame so the field's own selection from the focusing tap is applied before this
    // check; without it the select-all could be overwritten.
    withFrameNanos {}
    // Skips if blur or an earlier run already disarmed it, or if a new press started during the
    // frame.
    if (!presses.selectAllPending || presses.pressed) return@launch
    // Disarms before selecting, so the select-all happens at most once per focus gain.
    presses.selectAllPending = false
    val value = state.value
    // A non-collapsed selection means one was already made; it is left as is.
    if (value.selection.collapsed) {
      state.value = value.copy(selection = TextRange(0, value.text.length))
    }
  }
}

/**
 * Writes [value] into the pill's state and reports its text to [onValueChange] only when it
 * differs from [originalText].
 */
private fun MutableState<TextFieldValue>.addressPillEdit(
  originalText: String,
  onValueChange: (String) -> Unit,
  value: TextFieldValue,
) {
  // The state is always written so selection-only changes apply; the callback fires only when the
  // text differs from originalText, not from the previous value.
  this.value = value
  if (value.text != originalText) {
    onValueChange(value.text)
  }
}

/**
 * Handles `onValueChange` for the address pill. When the text is unchanged and the new selection
 * is a double-click word, the selection is re-narrowed through [addressWordAt] around the last
 * caret position. [originalText] is threaded through to [addressPillEdit] unchanged.
 */
private fun addressPillOnValueChange(
  presses: AddressFieldPresses,
  state: MutableState<TextFieldValue>,
  originalText: String,
  onValueChange: (String) -> Unit,
  newValue: TextFieldValue,
) = run {
  var value = newValue
  if (value.selection.collapsed) {
    // A tap. Record where it landed so a following double-click can re-derive the right word.
    presses.lastCaret = value.selection.start
  } else if (value.text == state.value.text && presses.isDoubleClickWord(value.selection)) {
    presses.wordNarrowed = true
    // Assumes a tap has already recorded lastCaret; a null here throws. If no word is found at
    // that caret, the selection arrives unchanged.
    addressWordAt(value.text, presses.lastCaret!!)?.let { value = value.copy(selection = it) }
  }
  state.addressPillEdit(originalText, onValueChange, value)
}

/** Runs both callbacks for the field's keyboard action. */
private fun KeyboardActionScope.addressPillOnKeyboardAction(onSubmit: () -> Unit, onDone: () -> Unit) {
  onSubmit()
  onDone()
}

private fun addressPillDescription(semantics: SemanticsPropertyReceiver) {
  semantics.contentDescription = "Address and search bar"
}

/**
 * Records the field's focus state and arms the select-all-on-first-focus. When no press is in
 * progress, the select-all is scheduled right away through [addressPillSelectAllIfPending];
 * losing focus disarms it.
 */
private fun addressPillOnFocus(presses: AddressFieldPresses, onFocusChange: (Boolean) -> Unit, scope: CoroutineScope, valueState: MutableState<TextFieldValue>, focusState: FocusState) = run {
  // Arms only on the unfocused-to-focused transition, so repeated focused events do not re-arm it.
  if (focusState.isFocused && !presses.focused) {
    presses.selectAllPending = true
    // While a press is down it stays armed and is not scheduled here.
    if (!presses.pressed) {
      scope.addressPillSelectAllIfPending(presses, valueState)
    }
  } else if (!focusState.isFocused) {
    presses.selectAllPending = false
  }
  // Updated after the comparison above, which needs the previous focus state.
  presses.focused = focusState.isFocused
  onFocusChange(focusState.isFocused)
}

/** Copies the selection to the clipboard, replaces it with an empty string, then reports the new text. */
private fun addressPillCut(clipboard: ClipboardManager, state: MutableState<TextFieldValue>, originalText: String, onValueChange: (String) -> Unit) {
  // With a collapsed selection this copies an empty string and removes nothing.
  clipboard.setText(AnnotatedString(state.value.selectedText()))
  state.addressPillEdit(originalText, onValueChange, state.value.replaceSelection(""))
}

/** Copies the selection to the clipboard via [ClipboardManager]. */
private fun addressPillCopy(clipboard: ClipboardManager, state: MutableState<TextFieldValue>) {
  clipboard.setText(AnnotatedString(state.value.selectedText()))
}

/**
 * Replaces the field's text with the clipboard content joined onto one line, with the caret at
 * its end, then runs both callbacks. Nothing happens when that content is empty.
 */
private fun addressPillPaste(clipboard: ClipboardManager, state: MutableState<TextFieldValue>, originalText: String, onValueChange: (String) -> Unit, onSubmit: () -> Unit, onDone: () -> Unit) {
  // A null clipboard becomes an empty string, so the paste does nothing.
  val pasted = pastedOnOneLine(clipboard.getText()?.text.orEmpty())
  if (pasted.isNotEmpty()) {
    // Replaces the whole text rather than the selection; for "a b" the caret lands at 3.
    state.addressPillEdit(originalText, onValueChange, TextFieldValue(pasted, TextRange(pasted.length)))
    onSubmit(); onDone()
  }
}

/** Wraps both callbacks into a single menu action. */
internal fun addressFieldMenuRun(onDismiss: () -> Unit, action: () -> Unit): () -> Unit = {
  onDismiss(); action()
}

/** Rounds the menu's anchor offset to whole pixels. */
internal fun Density.addressFieldMenuOffset(offset: Offset): IntOffset = IntOffset(
  offset.x.roundToInt(),
  offset.y.roundToInt(),
)

internal fun tabCountButtonDescription(description: String, semantics: SemanticsPropertyReceiver) {
  semantics.contentDescription = description
}

/**
 * Shows split actions while there is one pane. Once split, it shows swap, sizing, layout and close
 * actions.
 */
@Composable
internal fun SplitMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    state: BrowserUiState,
    onSelectLayout: (LayoutMode) -> Unit,
    onSplit: (right: Boolean) -> Unit,
    onSwapPanes: () -> Unit,
    onSetSplitPreset: (Float) -> Unit,
    onClosePane: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val mode = state.layoutMode
    RemDropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        if (!state.isSplit) {
            // Single layout: offer the split actions first.
            splitMenuLayoutItem(state, onDismiss, scheme, "Split right", LayoutMode.SPLIT_1X2, "layout_1x2", "Ctrl+2") { onSplit(true) }
            // Split left produces the same SPLIT_1X2 layout as split right. Only the side passed
            // to onSplit differs.
            splitMenuLayoutItem(state, onDismiss, scheme, "Split left", LayoutMode.SPLIT_1X2, "split_left", null) { onSplit(false) }
            HorizontalDivider(color = scheme.outlineVariant)
            splitMenuLayoutItem(state, onDismiss, scheme, "Stacked", LayoutMode.SPLIT_2X1, "layout_2x1", "Ctrl+3") { onSelectLayout(LayoutMode.SPLIT_2X1) }
            splitMenuLayoutItem(state, onDismiss, scheme, "Grid", LayoutMode.GRID_2X2, "layout_2x2", "Ctrl+4") { onSelectLayout(LayoutMode.GRID_2X2) }
            splitMenuLayoutItem(state, onDismiss, scheme, "One left, two right", LayoutMode.SPLIT_1_2, "layout_1_2", "Ctrl+5") { onSelectLayout(LayoutMode.SPLIT_1_2) }
        } else {
            splitMenuItem(
                onDismiss,
                scheme,
                "Swap panes",
                "split_swap",
                false,
                null,
                { Icon(swapPanesIcon(), null, modifier = Modifier.size(16.dp)) },
                onSwapPanes
            )
            // Size presets are shown only for exactly two panes with a known mode. Layouts with
            // three or four panes get no presets.
            if (mode != null && state.paneCount == 2) {
                HorizontalDivider(color = scheme.outlineVariant)
                splitMenuSectionLabel(scheme, "Size")
                // The stacked layout (SPLIT_2X1) divides top from bottom, so its size comes from
                // the vertical ratio. Every other two-pane layout reads the horizontal one.
                val current = if (mode == LayoutMode.SPLIT_2X1) {
                    state.splitRatios.vertical
                } else {
                    state.splitRatios.horizontal
                }
                // A preset counts as selected when the current ratio is within 0.01 of it, so
                // float drift from dragging still matches. For example, 0.695 marks "70 / 30".
                SPLIT_PRESETS.forEach { (fraction, label) ->
                    val sel = abs(current - fraction) < 0.01f
                    // The tag carries the percentage, for example split_preset_50 for 0.5.
                    splitMenuItem(
                        onDismiss,
                        scheme,
                        label,
                        "split_preset_${(fraction * 100).toInt()}",
                        sel,
                        null,
                        { splitPresetLeading(mode, fraction) },
                        { onSetSplitPreset(fraction) }
                    )
                }
            }

            HorizontalDivider(color = scheme.outlineVariant)

            splitMenuSectionLabel(scheme, "Layout")
            splitMenuLayoutItem(state, onDismiss, scheme, "Side by side", LayoutMode.SPLIT_1X2, "layout_1x2", null) { onSelectLayout(LayoutMode.SPLIT_1X2) }
            splitMenuLayoutItem(state, onDismiss, scheme, "Stacked", LayoutMode.SPLIT_2X1, "layout_2x1", "Ctrl+3") { onSelectLayout(LayoutMode.SPLIT_2X1) }
            splitMenuLayoutItem(state, onDismiss, scheme, "Grid", LayoutMode.GRID_2X2, "layout_2x2", "Ctrl+4") { onSelectLayout(LayoutMode.GRID_2X2) }
            splitMenuLayoutItem(state, onDismiss, scheme, "One left, two right", LayoutMode.SPLIT_1_2, "layout_1_2", "Ctrl+5") { onSelectLayout(LayoutMode.SPLIT_1_2) }

            HorizontalDivider(color = scheme.outlineVariant)

            splitMenuItem(
                onDismiss,
                scheme,
                "Close this pane",
                "split_close_pane",
                false,
                null,
                { Icon(closePaneIcon(), null, modifier = Modifier.size(14.dp)) },
                onClosePane
            )
            // Closing the split switches the layout to SINGLE_1X1 instead of calling a separate
            // close callback.
            splitMenuItem(
                onDismiss,
                scheme,
                "Close split",
                "layout_1x1",
                false,
                "Ctrl+\\",
                { Icon(closeSplitIcon(), null, modifier = Modifier.size(14.dp)) },
                { onSelectLayout(LayoutMode.SINGLE_1X1) }
            )
        }
    }
}

/** Leading icon of the "Swap panes" row. */
private fun swapPanesIcon(): ImageVector = Icons.Outlined.SwapHoriz

/** Leading icon of the "Close this pane" row. */
private fun closePaneIcon(): ImageVector = Icons.Outlined.Close

/** Leading icon of the "Close split" row: back to one pane. */
private fun closeSplitIcon(): ImageVector = Icons.Outlined.CropSquare

/** Leading glyph of a size preset row: the current layout drawn at that split [fraction]. */
@Composable
private fun splitPresetLeading(mode: LayoutMode, fraction: Float) =
    LayoutGlyph(mode, LocalContentColor.current, split = fraction)

// Preset split ratios offered in the "Size" section.
private val SPLIT_PRESETS = listOf(0.5f to "50 / 50", 0.7f to "70 / 30")

/** Generic split-menu row with a leading icon/glyph drawn in the accent colour when
 *  selected. Used by the layout rows. */
@Composable
private fun splitMenuItem(onDismiss: () -> Unit, colors: ColorScheme, label: String, tag: String, selected: Boolean = false, shortcut: String? = null, leading: @Composable (Color) -> Unit, onClick: () -> Unit) =
    DropdownMenuItem(
        text = { Text(label) },
        onClick = { onDismiss(); onClick() },
        modifier = Modifier.testTag(tag).semantics { this.selected = selected },
        leadingIcon = { leading(if (selected) colors.primary else colors.onSurfaceVariant) },
        trailingIcon = {
            if (selected) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp),
                tint = colors.primary)
            else shortcut?.let { ShortcutHint(it) }
        },
    )

/**
 * Marks a section label as a heading, so screen readers can jump between menu sections by heading.
 */
private fun SemanticsPropertyReceiver.sectionLabelSemantics() {
    heading()
}

/** Split-menu row for a layout mode; selected while the split view uses [mode]. */
@Composable
private fun splitMenuLayoutItem(state: BrowserUiState, onDismiss: () -> Unit,
    colors: ColorScheme, label: String, mode: LayoutMode, tag: String,
    shortcut: String? = null, onClick: () -> Unit,
) {
    // Selection needs both split view and a matching layoutMode. Outside split view no layout row
    // is marked, whatever layoutMode still holds. A selected row shows the check mark in place of
    // its shortcut hint, and its glyph is drawn in the accent colour.
    splitMenuItem(onDismiss, colors, label, tag,
        selected = state.isSplit && state.layoutMode == mode, shortcut = shortcut,
        leading = { c -> LayoutGlyph(mode, c) }, onClick = onClick)
}
