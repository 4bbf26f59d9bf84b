package com.evratra.rembrowse.ui.components

/**
 * States of loading a preview: opening, ready with page info, or failed.
 */
internal sealed interface PreviewLoad {
    data object Opening : PreviewLoad
    data class Ready(val info: PdfPreviewInfo) : PreviewLoad
    data object Failed : PreviewLoad
}
