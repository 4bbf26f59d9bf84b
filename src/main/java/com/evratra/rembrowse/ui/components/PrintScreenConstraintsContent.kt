/*
 * Builds the print dialog's surface from the space its BoxWithConstraints parent offers, choosing
 * between a side-by-side and a stacked arrangement of the form and the PDF preview. The instance
 * holds the colours, form, document, motion setting and load state, and invoke passes them on to
 * whichever layout is picked. Reading loadState.value during composition makes the layout
 * recompose whenever the preview load state changes.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class PrintScreenConstraintsContent(
    private val colors: ColorScheme,
    private val form: PrintForm,
    private val document: PdfPreviewDocument,
    private val reduceMotion: Boolean,
    private val loadState: MutableState<PreviewLoad>,
) {
    @Composable operator fun invoke(scope: BoxWithConstraintsScope) {
        val wide = scope.maxWidth >= SideBySideMinWidth
        val outerPadding = if (wide) 24.dp else 12.dp
        // Padding applies to top and bottom, so it is subtracted twice; e.g. a narrow 800dp height
        // gives 800 - 24 = 776dp usable and a 465.6dp stacked preview.
        val usableHeight = scope.maxHeight - outerPadding * 2
        val stackedPreviewHeight = usableHeight * 0.60f
        Surface(
            // Taps inside the dialog are consumed here so they don't reach what lies behind it.
            modifier = Modifier.padding(outerPadding).widthIn(max = 1200.dp).heightIn(max = 900.dp).fillMaxSize().pointerInput(Unit) { detectTapGestures { } }.testTag("print_screen"),
            shape = MaterialTheme.shapes.large,
            color = colors.surface,
            contentColor = colors.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, colors.outlineVariant),
        ) {
            if (wide) {
                // The options panel widens from 340dp to 380dp once the available width reaches
                // 900dp.
                val panelWidth = if (scope.maxWidth >= 900.dp) 380.dp else 340.dp
                SideBySideLayout(form, document, loadState.value, reduceMotion, panelWidth)
            } else {
                // The last argument is true only when the available width is at least 520dp.
                StackedLayout(form, document, loadState.value, reduceMotion, stackedPreviewHeight, scope.maxWidth >= 520.dp)
            }
        }
    }
}
