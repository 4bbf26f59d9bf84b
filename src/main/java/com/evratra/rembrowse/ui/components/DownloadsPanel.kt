/*
 * Renders the downloads UI from plain state and callbacks: a panel showing the save location, a
 * "Clear finished" control and one row per download, plus a transient notice bar and an
 * allow-download dialog. Data flows one way. DownloadsUiState, DownloadNotice and DownloadRequest
 * come in, and every user action goes out through DownloadsPanelActions or lambda parameters, so
 * no composable here changes download state itself. The only state held locally is the notice
 * bar's auto-dismiss timer. downloadStatusLine is a plain function shared by the rows, and it can
 * be called outside composition.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evratra.rembrowse.model.DownloadItem
import com.evratra.rembrowse.model.DownloadNotice
import com.evratra.rembrowse.model.DownloadRequest
import com.evratra.rembrowse.model.DownloadStatus
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.util.ByteSizes

import kotlinx.coroutines.delay

/**
 * The downloads content: where files are saved, the optional open-folder shortcut, and the
 * recent-downloads list of [DownloadItem]s.
 *
 * Row×action map:
 * - in-progress row → **Cancel** + a determinate bar from [DownloadItem.progress],
 *   indeterminate when the progress is unknown; the bar carries a "Downloading …" description;
 * - completed row → **Open** (fires [DownloadsPanelActions.onOpen]) + **Remove** (removes the
 *   entry from the list);
 * - failed / cancelled rows → **Remove**.
 */
@Composable
fun DownloadsPanel(
    uiState: DownloadsUiState,
    locationLabel: String,
    actions: DownloadsPanelActions,
    modifier: Modifier = Modifier,
    showOpenFolder: Boolean = true,
) {
    val cs = MaterialTheme.colorScheme
    Column(modifier.testTag("downloads_panel")) {
        // "Files are saved to <location>" with the optional open-folder shortcut.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) column takes whatever width the button leaves, so a long location
            // label wraps instead of pushing the open-folder button out of the row.
            Column(Modifier.weight(1f)) {
                Text("Files are saved to", style = MaterialTheme.typography.titleSmall)
                Text(
                    locationLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = cs.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // When showOpenFolder is false, neither the spacer nor the button is composed, and the
            // location text then spans the full row width.
            if (showOpenFolder) {
                Spacer(Modifier.width(16.dp))
                OutlinedButton(
                    onClick = actions.onOpenFolder,
                    modifier = Modifier.testTag("downloads_open_folder"),
                ) { OpenFolderButtonContent() }
            }
        }

        Spacer(Modifier.height(20.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Recent downloads",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // Whether this button is enabled comes straight from uiState.hasFinishedItems; the
            // panel does not scan the items itself to decide.
            TextButton(
                onClick = actions.onClearFinished,
                enabled = uiState.hasFinishedItems,
                modifier = Modifier.testTag("downloads_clear"),
            ) { ClearFinishedButtonContent() }
        }
        Spacer(Modifier.height(4.dp))

        // An empty list shows a centred placeholder instead of rows. The header row above stays
        // visible in both cases.
        if (uiState.items.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has a null contentDescription because the two text lines below carry
                // the meaning for screen readers.
                Icon(
                    imageVector = Icons.Outlined.FileDownload,
                    contentDescription = null,
                    tint = cs.onSurfaceVariant,
                    modifier = Modifier.size(32.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text("No downloads yet", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Files you download appear here.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = cs.onSurfaceVariant,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows sit in a plain Column rather than a lazy list, so every item is composed at
                // once, in the order of uiState.items.
                uiState.items.forEach { item ->
                    DownloadRow(item, actions)
                }
            }
        }
    }
}

@Composable
private fun DownloadRow(item: DownloadItem, actions: DownloadsPanelActions) {
    val cs = MaterialTheme.colorScheme
    // FAILED is the only status that switches the tile icon and the status-line colour to the
    // error style.
    val failed = item.status == DownloadStatus.FAILED

    // Test tags embed item.id, so tests can find a row and its buttons only while ids are distinct
    // within the list.
    ListCard(Modifier.testTag("download_item_${item.id}")) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
                    .background(cs.surfaceContainerHigh),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (failed) Icons.Outlined.ErrorOutline
                    else Icons.AutoMirrored.Outlined.InsertDriveFile,
                    contentDescription = null,
                    tint = if (failed) cs.error else cs.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    item.fileName,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The status line is built by downloadStatusLine below and is limited to one
                // ellipsized line, so a long host name cannot make the row taller.
                Text(
                    downloadStatusLine(item),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (failed) cs.error else cs.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The progress bar depends on item.isInProgress, while the action buttons further
                // down depend on item.status; these are separate properties of DownloadItem.
                if (item.isInProgress) {
                    Spacer(Modifier.height(6.dp))
                    val p = item.progress
                    // The same description modifier goes on both bar variants, so screen readers
                    // announce the download whether or not its progress is known.
                    val barMod = Modifier.fillMaxWidth().semantics {
                        contentDescription = "Downloading ${item.fileName}"
                    }
                    // A null progress selects the indeterminate bar. A non-null value is read
                    // through the lambda form, which in Material3 expects a fraction in 0f..1f.
                    if (p != null) {
                        LinearProgressIndicator(
                            progress = { p },
                            modifier = barMod,
                            color = cs.primary,
                            trackColor = cs.surfaceContainerHighest,
                        )
                    } else {
                        LinearProgressIndicator(
                            modifier = barMod,
                            color = cs.primary,
                            trackColor = cs.surfaceContainerHighest,
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // Only IN_PROGRESS gets Cancel. The else branch covers COMPLETED, FAILED and
            // CANCELLED, and each of these gets Remove.
            when (item.status) {
                DownloadStatus.IN_PROGRESS -> RemIconButton(
                    Icons.Outlined.Close,
                    "Cancel download of ${item.fileName}",
                    { actions.onCancel(item.id) },
                    Modifier.testTag("download_cancel_${item.id}"),
                )
                else -> {
                    // Open is added only for COMPLETED, so failed and cancelled rows end up with
                    // the Remove button alone.
                    if (item.status == DownloadStatus.COMPLETED) {
                        TextButton(
                            onClick = { actions.onOpen(item.id) },
                            modifier = Modifier.testTag("download_open_${item.id}")
                                .semantics { contentDescription = "Open ${item.fileName}" },
                        ) { OpenButtonContent() }
                    }
                    // The close glyph removes the entry from the list.
                    RemIconButton(
                        Icons.Outlined.Close,
                        "Remove ${item.fileName} from the list",
                        { actions.onRemove(item.id) },
                        Modifier.testTag("download_remove_${item.id}"),
                    )
                }
            }
        }
    }
}

/** Sub-line: progress bytes, final size or status text · source host; blank parts dropped. */
fun downloadStatusLine(item: DownloadItem): String {
    // The when has no else, so it must cover every DownloadStatus; adding a status causes a
    // compile error here until it is handled.
    val size = when (item.status) {
        DownloadStatus.IN_PROGRESS -> {
            val received = ByteSizes.format(item.receivedBytes)
            // A totalBytes of zero or less is treated as unknown. For example, totalBytes 0 gives
            // just the received size, while totalBytes 2048 gives "<received> of <2048
            // formatted>".
            if (item.totalBytes > 0) "$received of ${ByteSizes.format(item.totalBytes)}" else received
        }
        DownloadStatus.COMPLETED -> ByteSizes.format(item.receivedBytes)
        DownloadStatus.FAILED -> "Couldn't download"
        DownloadStatus.CANCELLED -> "Cancelled"
    }
    // Blank parts are dropped before joining, so no stray separator appears. A completed item with
    // a blank sourceHost yields only its size, and a failed item from host "a.example" yields
    // "Couldn't download · a.example".
    return listOf(size, item.sourceHost).filter { it.isNotBlank() }.joinToString(" · ")
}

/**
 * The transient download notice bar: shows an explicit error or the notice's status, dismisses
 * itself after 6 s, and offers "Open" for a completed download (otherwise the downloads list)
 * plus a ✕ that carries "Dismiss".
 */
@Composable
fun DownloadNoticeBar(
    notice: DownloadNotice?,
    error: String?,
    onOpen: (String) -> Unit,
    onShowDownloads: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing to show → render nothing.
    if (notice == null && error == null) return

    // Auto-dismiss after 6 s; the timer restarts whenever the notice or the error changes.
    LaunchedEffect(notice, error) {
        // The delay runs in the effect's coroutine. It is cancelled and started again when notice
        // or error changes, and cancelled for good if the bar leaves composition, so onDismiss
        // fires only after six seconds without change.
        delay(6_000)
        onDismiss()
    }

    // A failed notice counts as an error even when no error string is given, so it gets the error
    // icon, the error tint and the "Error" description.
    val isError = error != null || notice?.status == DownloadStatus.FAILED
    // An explicit error message takes precedence over the notice's status text.
    val text = when {
        error != null -> error
        // Both parameters being null has already returned early, so from this branch on a null
        // error means notice is non-null.
        notice?.status == DownloadStatus.COMPLETED -> "Downloaded ${notice?.fileName}"
        notice?.status == DownloadStatus.FAILED -> "Couldn't download ${notice?.fileName}"
        else -> "Downloading ${notice?.fileName ?: ""}"
    }
    // canOpen requires no error string as well as COMPLETED, so a completed notice paired with an
    // error offers the downloads list instead of Open.
    val canOpen = error == null && notice?.status == DownloadStatus.COMPLETED
    val cs = MaterialTheme.colorScheme

    // The width cap of 520 dp keeps the bar from stretching across wide windows, while narrower
    // parents still shrink it.
    Surface(
        modifier = modifier
            .padding(16.dp)
            .widthIn(max = 520.dp)
            .testTag("download_notice"),
        shape = MaterialTheme.shapes.medium,
        color = cs.surfaceContainerHighest,
        contentColor = cs.onSurface,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, cs.outlineVariant),
    ) {
        // The polite live region makes screen readers announce text changes in the bar, such as a
        // download moving from in progress to completed, without interrupting current speech.
        Row(
            Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Error takes precedence over success. A notice that is both completed and paired with
            // an error shows the error icon, because canOpen is false then.
            val icon = when {
                isError -> Icons.Outlined.ErrorOutline
                canOpen -> Icons.Outlined.CheckCircle
                else -> Icons.Outlined.FileDownload
            }
            Icon(
                icon,
                // Only the error icon is announced; otherwise the text narrates the event.
                contentDescription = if (isError) "Error" else null,
                modifier = Modifier.size(18.dp),
                tint = if (isError) cs.error else cs.primary,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f, fill = false) lets the text shrink so the action and close buttons stay
            // visible, without stretching a short message across the bar.
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f, fill = false).padding(vertical = 12.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            // Both outcomes also call onDismiss, so using the action always closes the bar. Open
            // is chosen only when canOpen holds and the notice has a non-null itemId; every other
            // case goes to the downloads list.
            TextButton(
                onClick = {
                    if (canOpen && notice?.itemId != null) {
                        onOpen(notice.itemId)
                    } else {
                        onShowDownloads()
                    }
                    onDismiss()
                },
                modifier = Modifier.testTag("download_notice_action"),
            ) { DownloadNoticeActionLabel(canOpen)(this) }
            // The close button calls onDismiss directly, with nothing else, so it does not open or
            // show anything.
            RemIconButton(Icons.Outlined.Close, "Dismiss", onDismiss, iconSize = 18.dp)
        }
    }
}

/** The "allow this download?" dialog; [onDecision] gets true on confirm, false on decline or dismiss. */
@Composable
fun DownloadPromptDialog(
    request: DownloadRequest,
    onDecision: (allow: Boolean) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // The second part is never blank, so the filter can only drop the size. For example,
    // contentLength 0 with a blank sourceHost gives just "from this page".
    val detail = listOf(
        if (request.contentLength > 0) ByteSizes.format(request.contentLength) else "",
        if (request.sourceHost.isNotBlank()) "from ${request.sourceHost}" else "from this page",
    ).filter { it.isNotBlank() }.joinToString(" · ")

    // Dismissing the dialog from outside is reported as a refusal, so onDecision is called with
    // false whether the user declines or simply dismisses.
    AlertDialog(
        onDismissRequest = { onDecision(false) },
        modifier = Modifier.testTag("download_prompt"),
        title = { DownloadPromptTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    request.fileName,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    color = cs.onSurface,
                )
                Text(
                    detail,
                    style = MaterialTheme.typography.bodyMedium,
                    color = cs.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            PrimaryDialogButton(
                "Download",
                Modifier.testTag("download_confirm"),
            ) { onDecision(true) }
        },
        dismissButton = {
            TextButton(
                onClick = { onDecision(false) },
                modifier = Modifier.testTag("download_decline"),
            ) { DeclineButtonContent() }
        },
    )
}

// Button labels of the panel and the download prompt.
@Composable
private fun OpenFolderButtonContent() = Text("Open folder")

@Composable
private fun ClearFinishedButtonContent() = Text("Clear finished")

@Composable
private fun OpenButtonContent() = Text("Open")

@Composable
private fun DownloadPromptTitle() = Text("Download this file?")

@Composable
private fun DeclineButtonContent() = Text("Cancel")
