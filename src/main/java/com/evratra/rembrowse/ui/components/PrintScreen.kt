/*
 * Builds the print preview overlay: a dimmed full-screen layer that opens the preview's PDF, lists
 * its pages as separately rendered bitmaps, and offers a form with the file name, page count,
 * paper size and Cancel, Print and Save as PDF. PrintScreen owns the state (opened document, load
 * state, file name, save-failed flag) and packs it into PrintDetails, PrintActions and PrintForm,
 * which the layouts and PrintFormPanel only read. Each PreviewPage starts its own render request
 * keyed on document, index and pixel width, cancels it when the keys change, and recycles its
 * bitmap when it leaves composition. sendPdfToPrinter stands apart and passes the same PDF file to
 * the system print service.
 */
package com.evratra.rembrowse.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.print.PrintManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import com.evratra.rembrowse.engine.PdfFilePrintAdapter
import com.evratra.rembrowse.model.PrintPreview
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.abs

/** Below this width the print screen stacks the preview above the form. */
internal val SideBySideMinWidth = 720.dp

/** Paper sizes a preview's first page is matched against, in points. */
private val NamedPapers = listOf(
    NamedPaper("A4", 595f, 842f, metric = true),
    NamedPaper("A3", 842f, 1191f, metric = true),
    NamedPaper("A5", 420f, 595f, metric = true),
    NamedPaper("Letter", 612f, 792f, metric = false),
    NamedPaper("Legal", 612f, 1008f, metric = false),
    NamedPaper("Tabloid", 792f, 1224f, metric = false),
)

/** The paper of a page [widthPt] × [heightPt], named when it matches a known size either way up. */
private fun paperSizeOf(widthPt: Int, heightPt: Int): PaperSize {
    // Matching by short and long side ignores orientation, so a landscape 842 × 595 page still
    // matches A4 at 595 × 842.
    val short = minOf(widthPt, heightPt).toFloat()
    val long = maxOf(widthPt, heightPt).toFloat()
    // Each side may differ by up to 2pt, so 596 × 841 still counts as A4; the first match in list
    // order wins.
    val named = NamedPapers.firstOrNull { abs(it.widthPt - short) <= 2f && abs(it.heightPt - long) <= 2f }
    // Unmatched sizes default to metric, so inches appear only for a Letter, Legal or Tabloid
    // match.
    val metric = named?.metric ?: true
    // The dimensions keep the page's own orientation. Millimetres are points × 25.4 / 72, rounded:
    // 595 × 842 gives 210 × 297 mm. Inches keep one decimal and then drop a trailing .0: 612 × 792
    // formats as 8.5 × 11.0 in and ends up as 8.5 × 11 in.
    val dimensions = if (metric) {
        "${Math.round(widthPt * 25.4f / 72f)} × ${Math.round(heightPt * 25.4f / 72f)} mm"
    } else {
        "%.1f × %.1f in".format(widthPt / 72f, heightPt / 72f).replace(".0 ", " ").replace(".0 in", " in")
    }
    // The name is null when no known paper matched; the dimensions text is always filled.
    return PaperSize(named?.name, dimensions)
}

/**
 * The print preview: the rendered PDF's pages beside (or above) the file name and the Save as PDF,
 * Print and Cancel actions. [onSave] returns false when the PDF could not be saved; the screen then
 * stays and says so. [onEnterTaken] is told when the screen used an Enter key press.
 */
@Composable
fun PrintScreen(
    preview: PrintPreview,
    onSave: (String) -> Boolean,
    onPrint: (String) -> Unit,
    onDismiss: () -> Unit,
    onEnterTaken: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val reduceMotion = systemAnimationsOff(LocalContext.current)
    // The document is rebuilt only when pdfPath changes, and loadState is keyed to it, so a new
    // file starts again at Opening.
    val document = remember(preview.pdfPath) { PdfDocumentFactory(File(preview.pdfPath)) }
    val loadState = remember(document) { mutableStateOf<PreviewLoad>(PreviewLoad.Opening) }
    // The open callback stores Ready with the info, or Failed when it gets null. Disposal is
    // delegated to PrintScreenDocumentDisposable with both the request and the document, and it
    // runs when the screen leaves or the document changes.
    DisposableEffect(document) {
        val request = document.open { info ->
            loadState.value = if (info != null) PreviewLoad.Ready(info) else PreviewLoad.Failed
        }
        PrintScreenDocumentDisposable(request, document)
    }
    // The name and the error flag reset when preview.serial changes. A new serial with the same
    // path keeps the opened document but restores documentName.
    var fileName by remember(preview.serial) { mutableStateOf(preview.documentName) }
    var saveFailed by remember(preview.serial) { mutableStateOf(false) }
    val saveFocus = remember { androidx.compose.ui.focus.FocusRequester() }
    // Runs once when the screen enters composition. PrintFormPanel attaches saveFocus to the Save
    // button, so Save is the focused control at first.
    LaunchedEffect(Unit) { requestFocusNowAndAfterFrame(saveFocus) }

    // info stays null while opening and after a failure, so pages and paper show an ellipsis.
    val info = (loadState.value as? PreviewLoad.Ready)?.info
    // For example, 1 gives "1 page" and 3 gives "3 pages".
    val pages = when {
        info == null -> "…"
        info.pageCount == 1 -> "1 page"
        else -> "${info.pageCount} pages"
    }
    val paper = info?.let { paperSizeOf(it.firstPageWidthPt, it.firstPageHeightPt) }
    // pages is never null, so the summary is just the ellipsis before loading; after loading it
    // joins the page text and the paper's short label with " · ".
    val details = PrintDetails(pages, paper?.fullLabel ?: "…", listOfNotNull(pages, paper?.shortLabel).joinToString(" · "))
    // save stores the inverse of onSave's result, so false keeps the screen open and shows the
    // error; print and cancel pass straight through.
    val actions = PrintActions(
        save = { saveFailed = !onSave(fileName) },
        print = { onPrint(fileName) },
        cancel = onDismiss,
    )
    // Editing the name also clears saveFailed, so the error text goes away as soon as the name
    // changes.
    val form = PrintForm(preview, details, fileName, { fileName = it; saveFailed = false }, saveFailed, saveFocus, onEnterTaken, actions)

    // The system Back action and the Escape key below both end in onDismiss.
    BackHandler(onBack = onDismiss)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPreviewKeyEvent { event ->
                when {
                    // Only key-down events are examined; every key-up event passes on untouched.
                    event.type != KeyEventType.KeyDown -> false
                    // Escape is consumed so it does not reach the page underneath.
                    event.key == Key.Escape -> { actions.cancel(); true }
                    // The focused control (Save at first) acts on Enter; the key's release is not
                    // the page's.
                    event.key == Key.Enter || event.key == Key.NumPadEnter -> { form.onEnterTaken(); false }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The constructed content is invoked with this BoxWithConstraints scope, giving it the
        // measured constraints for picking a layout.
        PrintScreenConstraintsContent(colors, form, document, reduceMotion, loadState)(this)
    }
}

/** Hands the preview's PDF to the system print dialog as [jobName]; nothing without a preview. */
fun sendPdfToPrinter(context: Context, preview: PrintPreview?, jobName: String) {
    // With a null preview the call returns without printing.
    preview ?: return
    // The job name goes through PrintPreview.pdfFileName, and the result names both the print job
    // and the adapter's document.
    val name = PrintPreview.pdfFileName(jobName)
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    // Passing null attributes leaves all print settings to the system dialog.
    printManager.print(name, PdfFilePrintAdapter(File(preview.pdfPath), name), null)
}

/** Wide windows: the preview on the left, the form in a [panelWidth] column on the right. */
@Composable
internal fun SideBySideLayout(
    form: PrintForm,
    document: PdfPreviewDocument,
    loadState: PreviewLoad,
    reduceMotion: Boolean,
    panelWidth: Dp,
) {
    // The fixed-width panel and the divider are measured first, and the weighted preview takes the
    // width left over.
    Row(Modifier.fillMaxSize()) {
        PreviewPane(document, loadState, reduceMotion, Modifier.weight(1f).fillMaxHeight())
        VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        PrintFormPanel(form, Modifier.width(panelWidth).fillMaxHeight())
    }
}

/** Narrow windows: the preview at [previewHeight] above the form; [roomy] widens the padding. */
@Composable
internal fun StackedLayout(
    form: PrintForm,
    document: PdfPreviewDocument,
    loadState: PreviewLoad,
    reduceMotion: Boolean,
    previewHeight: Dp,
    roomy: Boolean,
) {
    // The preview keeps a fixed height, and the form takes the rest of the height and scrolls on
    // its own.
    Column(Modifier.fillMaxSize()) {
        PreviewPane(document, loadState, reduceMotion, Modifier.fillMaxWidth().height(previewHeight))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        PrintFormPanel(form, Modifier.fillMaxWidth().weight(1f), padding = if (roomy) 24.dp else 16.dp)
    }
}

/**
 * Shows a spinner while opening, a message on failure, or the page list when ready. The form's
 * actions do not depend on this state.
 */
@Composable
private fun PreviewPane(document: PdfPreviewDocument, loadState: PreviewLoad, reduceMotion: Boolean, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    Box(modifier.background(colors.surfaceContainerLow).testTag("print_preview"), contentAlignment = Alignment.Center) {
        when (loadState) {
            PreviewLoad.Opening -> CircularProgressIndicator()
            PreviewLoad.Failed -> Text(
                "The preview can't be shown. You can still save or print the page.",
                color = colors.onSurfaceVariant,
                modifier = Modifier.padding(24.dp),
            )
            is PreviewLoad.Ready -> BoxWithConstraints(Modifier.fillMaxSize()) {
                val info = loadState.info
                // Pages are 32dp narrower than the pane, capped at 760dp: a 600dp pane gives
                // 568dp, and a 1000dp pane gives 760dp.
                val pageWidth = min(maxWidth - 32.dp, 760.dp)
                val listState = rememberLazyListState()
                val scope = rememberCoroutineScope()
                // Page Up and Page Down scroll 80% of the pane height in pixels, and the arrows
                // scroll an eighth of that. At density 2, a 500dp pane gives 800px per page key
                // and 100px per arrow.
                val step = with(LocalDensity.current) { (maxHeight * 0.8f).toPx() }
                // One PageListItem is built per recomposition and shared by every row.
                val item = PageListItem(document, info, pageWidth, reduceMotion)
                // Keyboard scrolling: arrows and Page Up/Down move, Home and End jump.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Arrow keys pass true where the page keys pass reduceMotion; Home and
                            // End get their own scroll helpers.
                            when (event.key) {
                                Key.PageDown -> scope.launch { PdfPageScroll(listState, step, reduceMotion) }
                                Key.PageUp -> scope.launch { PdfPageScroll(listState, -step, reduceMotion) }
                                Key.DirectionDown -> scope.launch { PdfPageScroll(listState, step / 8, true) }
                                Key.DirectionUp -> scope.launch { PdfPageScroll(listState, -step / 8, true) }
                                Key.MoveHome -> scope.launch { PdfStartScroll(listState) }
                                Key.MoveEnd -> scope.launch { PdfEndScroll(listState, info) }
                                else -> return@onPreviewKeyEvent false
                            }
                            // Each handled key launches its scroll and consumes the event; any
                            // other key returns false above and keeps propagating.
                            true
                        }
                        .focusable(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 16.dp),
                ) {
                    items(info.pageCount) { index -> with(item) { Content(index) } }
                }
            }
        }
    }
}

/**
 * One page of the preview, [width] wide and [aspect] (width / height) shaped, rendered off the
 * main thread; a page fades in once drawn unless [reduceMotion].
 */
@Composable
internal fun PreviewPage(
    doc: PdfPreviewDocument,
    index: Int,
    pageCount: Int,
    width: Dp,
    aspect: Float,
    reduceMotion: Boolean,
) {
    // The bitmap is remembered once per page slot, not per key, so it carries over across
    // re-renders and each new result recycles the one before.
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val widthPx = with(LocalDensity.current) { width.roundToPx() }
    // A change to doc, index or pixel width cancels the old request and starts a new one; a dp
    // change that rounds to the same pixels starts nothing.
    DisposableEffect(doc, index, widthPx) {
        val request = doc.render(index, widthPx) { rendered ->
            bitmap.value?.recycle()
            bitmap.value = rendered
        }
        PreviewPageCancel(request)
    }
    // Keyed on Unit, this disposes only when the page leaves composition, recycling whatever
    // bitmap was last shown.
    DisposableEffect(Unit) { PreviewPageRecycle(bitmap) }
    val shown = bitmap.value
    // Alpha goes from 0 to 1 when the first bitmap arrives. With reduceMotion the target is
    // already 1, so the image appears without a fade.
    val alpha by animateFloatAsState(if (shown != null || reduceMotion) 1f else 0f, label = "page")
    // The white box is sized from width / aspect before any bitmap exists, so rows keep their
    // height while rendering; 400dp at aspect 0.7727 gives about 518dp.
    Box(
        Modifier
            .width(width)
            .height(width / aspect)
            .background(Color.White)
            .testTag("print_page_$index"),
    ) {
        if (shown != null) {
            // The description counts pages from 1, so index 0 reads "Page 1 of n".
            Image(
                shown.asImageBitmap(),
                contentDescription = "Page ${index + 1} of $pageCount",
                modifier = Modifier.fillMaxSize().alpha(alpha),
            )
        }
    }
}

/** The file name, what is being printed, and the actions. */
@Composable
private fun PrintFormPanel(form: PrintForm, modifier: Modifier, padding: Dp = 24.dp) {
    val colors = MaterialTheme.colorScheme
    // Scroll comes before padding, so the padding lies inside the scrolling content and scrolls
    // with it.
    Column(modifier.verticalScroll(rememberScrollState()).padding(padding)) {
        Text("Print", style = MaterialTheme.typography.headlineSmall)
        Text(form.details.summary, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
        // The keyboard's Done action runs the same save as the button, and both the error outline
        // and the supporting text follow saveFailed.
        OutlinedTextField(
            value = form.fileName,
            onValueChange = form.onFileNameChange,
            label = { Text("File name") },
            singleLine = true,
            isError = form.saveFailed,
            supportingText = if (form.saveFailed) ({ Text("The PDF couldn't be saved.") }) else null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { form.actions.save() }),
            modifier = Modifier.fillMaxWidth().testTag("print_file_name"),
        )
        Spacer(Modifier.height(12.dp))
        Text("Pages: ${form.details.pages}", style = MaterialTheme.typography.bodyMedium)
        Text("Paper: ${form.details.paper}", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Buttons run Cancel, Print and Save as PDF from left to right. Only Save carries
            // saveFocus, so it is the control that acts on Enter until focus moves.
            TextButton(onClick = form.actions.cancel, modifier = Modifier.testTag("print_cancel")) { Text("Cancel") }
            OutlinedButton(onClick = form.actions.print, modifier = Modifier.testTag("print_print")) { Text("Print") }
            PrimaryDialogButton(
                "Save as PDF",
                Modifier.focusRequester(form.saveFocus).testTag("print_save"),
                onClick = form.actions.save,
            )
        }
    }
}
