/*
 * Shows a dialog for typing an address, listing tab, history and command suggestions under the
 * field while the user edits. The caller keeps the field value, an edited-since-open flag and the
 * highlighted row in remembered state, and hands those state objects to GoToAddressDialogContent,
 * which reads and changes them. The suggestion count is capped by goToAddressRowLimit, which uses
 * the screen height, the keyboard inset and the same top offset that goToAddressTopOffset gives to
 * place the window, so the list fits above the keyboard. BlurBehindAndPlace then moves the dialog
 * window to the top of the screen and dims or blurs what lies behind it.
 */
package com.evratra.rembrowse.ui.components

import android.os.Build
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.HistoryEntry
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.ContextCompat
import java.util.function.Consumer

/**
 * Windows shorter than this get the small top offset, as compact mode does.
 */
private val SHORT_WINDOW_HEIGHT: Dp = 480.dp
/**
 * Height set aside for the input field in the row-limit math.
 */
internal val FIELD_HEIGHT: Dp = 56.dp
/**
 * Height that each suggestion row is assumed to take when counting rows that fit.
 */
private val ROW_PITCH: Dp = 50.dp
/**
 * Height the suggestion list takes beyond its rows, subtracted before rows are counted.
 */
private val LIST_CHROME: Dp = 33.dp

/**
 * URL 入力ダイアログ。
 *
 * 入力に応じてタブ・履歴・コマンドの候補を表示し、選択中の候補、または入力した文字列で移動する。
 */
@Composable
fun GoToAddressDialog(
    currentAddress: String,
    tabs: List<BrowserTab>,
    history: List<HistoryEntry>,
    compact: Boolean,
    commands: List<PaletteCommand> = emptyList(),
    hosts: List<PaletteHost> = emptyList(),
    onNavigate: (String) -> Unit,
    onNavigateInNewTab: (String) -> Unit,
    onSelectTab: (String) -> Unit,
    onEnterTaken: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // 初期値は現在の URL を全選択した状態。打鍵で置き換わる。
    val input = remember {
        androidx.compose.runtime.mutableStateOf(
            androidx.compose.ui.text.input.TextFieldValue(
                currentAddress,
                androidx.compose.ui.text.TextRange(0, currentAddress.length),
            ),
        )
    }
    // 入力欄が編集されるまでは候補を出さない。入力欄の変化で true にする。
    val edited = remember { androidx.compose.runtime.mutableStateOf(false) }
    // 0 は入力した文字列そのもの、i + 1 は候補 i。
    val highlightedState = remember { mutableIntStateOf(0) }
    // The delegate is read and written here, while the state object itself goes to the content so
    // key handling there can move the highlight.
    var highlighted by highlightedState
    // 表示と同時に入力欄へフォーカスし、初打鍵から入力に反映する。
    val inputFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    val text = input.value.text.trim()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val windowHeight = configuration.screenHeightDp.dp
    // The keyboard inset in dp. Opening or closing the keyboard changes rowLimit, and because
    // rowLimit is a key below, the suggestions are rebuilt with it.
    val imeHeight = with(density) { WindowInsets.ime.getBottom(this).toDp() }
    val rowLimit = goToAddressRowLimit(
        compact = compact,
        windowHeight = windowHeight,
        imeHeight = imeHeight,
    )
    // 未編集または空入力のときは候補を出さない。入力中は buildPaletteResults の結果を行数上限に収める。
    val suggestions = remember(text, edited.value, tabs, history, commands, hosts, rowLimit) {
        if (edited.value && text.isNotEmpty()) {
            limitKeepingGoRow(
                buildPaletteResults(
                    query = text,
                    commands = commands.filter { it.inGoToAddress },
                    tabs = tabs,
                    onNavigate = onNavigate,
                    onSelectTab = onSelectTab,
                    history = history,
                    hosts = hosts,
                ),
                limit = rowLimit,
            )
        } else {
            emptyList()
        }
    }

    // This is keyed on the size alone, so it runs whenever the number of suggestions changes.
    LaunchedEffect(suggestions.size) {
        // When the list shrinks or empties, the index is pulled back into range; an empty list
        // gives 0, the typed text.
        highlighted = highlighted.coerceIn(0, suggestions.size)
    }
    // Example: highlighted 3 maps to list row 2. If row 2 is not fully inside the viewport, the
    // list scrolls so that row 2 is at the top.
    LaunchedEffect(highlighted, suggestions.size) {
        val layoutInfo = listState.layoutInfo
        // Row 0 is the typed text; suggestion rows start at list index 0.
        val row = highlighted - 1
        if (row < 0) return@LaunchedEffect
        val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == row }
        // A row that is only partly on screen counts as not visible, so it gets scrolled into full
        // view.
        val isVisible = itemInfo != null &&
            itemInfo.offset >= layoutInfo.viewportStartOffset &&
            itemInfo.offset + itemInfo.size <= layoutInfo.viewportEndOffset
        // The size check stops a scroll to a row past the end when the highlight has not yet been
        // clamped.
        if (!isVisible && row < suggestions.size) {
            listState.scrollToItem(row)
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        // usePlatformDefaultWidth = false で幅はこの Surface の広幅（〜640dp）を優先する。
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        TouchpadAsMouseInDialog()
        LaunchedEffect(Unit) {
            // requestFocus can throw if the field is not attached yet, and runCatching keeps that
            // from breaking the dialog.
            runCatching { inputFocus.requestFocus() }
        }
        // This uses the same offset that goToAddressRowLimit subtracts, so the window position and
        // the row count agree.
        BlurBehindAndPlace(topOffset = goToAddressTopOffset(compact, windowHeight))
        Surface(
            modifier = Modifier
                .padding(horizontal = if (compact) 12.dp else 16.dp)
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                // テストから参照する安定アンカー。
                .testTag("go_to_address"),
            shape = MaterialTheme.shapes.large,
            color = colorScheme.surface,
            contentColor = colorScheme.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 16.dp,
            border = BorderStroke(1.dp, colorScheme.primaryContainer),
        ) {
            GoToAddressDialogContent(
                text = text,
                suggestions = suggestions,
                onNavigate = onNavigate,
                onNavigateInNewTab = onNavigateInNewTab,
                onDismiss = onDismiss,
                onEnterTaken = onEnterTaken,
                colors = colorScheme,
                value = input,
                highlightedIndex = highlightedState,
                editedSinceOpen = edited,
                inputFocus = inputFocus,
                listState = listState,
            ).Content()
        }
    }
}

/** ダイアログを画面上端からどれだけ下げて置くか。コンパクト時や低い画面では小さくする。 */
fun goToAddressTopOffset(compact: Boolean, windowHeight: Dp): Dp =
    if (compact || windowHeight < SHORT_WINDOW_HEIGHT) {
        12.dp
    } else {
        96.dp
    }

/** 画面高から IME・上余白・入力欄・リスト装飾を除いた高さに収まる候補行数（2 以上、上限はモード別）。 */
fun goToAddressRowLimit(
    compact: Boolean,
    windowHeight: Dp,
    imeHeight: Dp,
): Int {
    // Example: not compact, height 800dp, keyboard 300dp gives 800−300−96−56−33 = 315dp, and
    // 315/50 = 6.3 rounds down to 6, then is capped at 6. With a 400dp keyboard it gives 215/50 →
    // 4.
    val baseLimit = if (compact) 4 else 6
    val availableHeight = windowHeight -
        imeHeight -
        goToAddressTopOffset(compact, windowHeight) -
        FIELD_HEIGHT -
        LIST_CHROME
    // Dividing Dp by Dp gives a plain Float, and toInt truncates it. A zero or negative height
    // gives 0 or less, which the clamp raises to 2.
    val availableRows = (availableHeight / ROW_PITCH).toInt()
    return availableRows.coerceIn(2, baseLimit)
}

/**
 * このダイアログのウィンドウを上寄せに置き、背後をぼかす。
 * クロスウィンドウぼかしが使えない環境では背後を暗くするだけにする。
 */
@Composable
private fun BlurBehindAndPlace(topOffset: Dp) {
    val view = LocalView.current
    val density = LocalDensity.current
    DisposableEffect(view, topOffset, density) {
        // The window is reached through the dialog's view parent. If that is not a
        // DialogWindowProvider, nothing is placed or blurred.
        val window = (view.parent as? DialogWindowProvider)?.window
            ?: return@DisposableEffect noBlurDisposable()
        // 上寄せ: ウィンドウを画面上端から topOffset 下げて水平中央に置く。
        window.attributes = window.attributes.apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // With TOP gravity, y is measured in pixels down from the top edge.
            y = with(density) { topOffset.roundToPx() }
        }
        // The blur radius is a fixed 24dp turned into pixels.
        val radius = with(density) { 24.dp.roundToPx() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val windowManager = window.windowManager
            applyBlur(window, radius, enabled = windowManager.isCrossWindowBlurEnabled)
            // クロスウィンドウぼかしの有効状態は実行中に切り替わるので、変化のたびに適用し直す。
            val listener = Consumer<Boolean> { enabled -> applyBlur(window, radius, enabled = enabled) }
            windowManager.addCrossWindowBlurEnabledListener(
                ContextCompat.getMainExecutor(view.context),
                listener,
            )
            // The effect's result receives the manager and the listener. A change of view, offset
            // or density disposes it and runs the effect again.
            CrossWindowBlurListenerRemoval(windowManager, listener)
        } else {
            // Before Android S the blur path is not used, so the window gets only the stronger
            // dim.
            applyBlur(window, radius, enabled = false)
            noListenerDisposable()
        }
    }
}

/**
 * [enabled] なら背後を [radius] でぼかして暗層を薄くし、そうでなければぼかしを外して暗層だけにする。
 */
@Suppress("DEPRECATION")
private fun applyBlur(window: Window, radius: Int, enabled: Boolean) {
    // The dim flag is set in both branches, so the backdrop is always darkened.
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    // The version check is repeated here because blurBehindRadius and the blur flag are used only
    // on S and later, even if a caller passes enabled true.
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        window.attributes = window.attributes.apply { blurBehindRadius = radius }
        // ぼかしがある分、暗層は薄く残す。
        window.setDimAmount(0.25f)
    } else {
        // Clearing the flag removes blur applied on an earlier call, for example when the listener
        // reports that blur has been turned off.
        window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        window.setDimAmount(0.6f)
    }
}
