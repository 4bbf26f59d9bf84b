/*
 * Renders a terminal tab from the target parsed out of its URL. A URL that parses to the picker,
 * or fails to parse, shows the host picker, whose choices leave through onShowTarget. Any other
 * target uses the tab's session from the view model and shows a status bar, an embedded
 * TerminalScreenView, and dialogs for password and host-key prompts. The session's status flow
 * decides which bar and which dialog appear, and the dialog answers go straight back to that
 * session object. On every update pass, the settings from the view model state are pushed into the
 * view again.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.TerminalTarget
import com.evratra.rembrowse.model.TerminalUrls
import com.evratra.rembrowse.terminal.TerminalScreenView
import com.evratra.rembrowse.terminal.TerminalStatus
import com.evratra.rembrowse.viewmodel.TerminalViewModel
import kotlin.math.roundToInt

/**
 * A terminal tab's body. A tab without a target shows the host picker and an address field;
 * otherwise the tab's connection is drawn by a [TerminalScreenView], with the password and
 * host-key questions of the connection on top. A tab opened with a target but never connected
 * (typed into the address bar, restored on start) is connected here.
 */
@Composable
fun TerminalPage(
    tab: BrowserTab,
    terminalVM: TerminalViewModel,
    isActive: Boolean,
    onShowTarget: (TerminalTarget) -> Unit,
    onOpenTerminalSettings: () -> Unit,
    modifier: Modifier = Modifier,
    accentColor: Color = MaterialTheme.colorScheme.primary,
) {
    // A URL that fails to parse falls back to Picker, so an unknown address shows the picker
    // instead of an error.
    val target = TerminalUrls.parse(tab.url) ?: TerminalTarget.Picker
    val state by terminalVM.uiState.collectAsState()
    // The session is looked up once per tab id and kept across recompositions. A different tab id
    // fetches its own session.
    val connection = remember(tab.id) { terminalVM.session(tab.id) }
    val status by connection.status.collectAsState()

    // Keyed on tab id and target, so a new target launches the effect again. It connects only when
    // the session is Idle, read directly from the flow at launch time, so returning to a tab that
    // is already connecting or connected does not connect a second time.
    LaunchedEffect(tab.id, target) {
        if (target != TerminalTarget.Picker && connection.status.value == TerminalStatus.Idle) {
            terminalVM.connect(tab.id, target)
        }
    }

    // The effect above is already registered when this returns, but it does nothing for Picker.
    if (target == TerminalTarget.Picker) {
        TerminalTargetPicker(state.hosts, onShowTarget, onOpenTerminalSettings, modifier)
        return
    }

    val settings = state.settings
    // The background uses the terminal theme's background color value, not the app scheme.
    Column(modifier.background(Color(settings.theme.background)).testTag("terminal_page")) {
        // A Disconnected status shows its reason when one is present, and a default message naming
        // the label otherwise. Reconnect reuses the same target. Every other status, including the
        // prompt states, shows no bar.
        when (val current = status) {
            is TerminalStatus.Connecting -> TerminalStatusBar("Connecting to ${current.label}…")
            is TerminalStatus.Disconnected -> TerminalStatusBar(
                current.reason ?: "Disconnected from ${current.label}.",
                actionLabel = "Reconnect",
                onAction = { terminalVM.connect(tab.id, target) },
            )
            else -> Unit
        }
        // The view a right click opened the menu over, and where, in its pixels; null while closed.
        var menu by remember { mutableStateOf<Pair<TerminalScreenView, IntOffset>?>(null) }
        // weight(1f) gives the screen all the height below the optional status bar.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The factory builds the view once. update runs on the first pass and again whenever
            // the state it reads changes, reassigning the session, appearance and callbacks each
            // time. Text size is font size times scaledDensity, so 14 sp at scaledDensity 2.0
            // gives 28 px. Focus is requested only while the tab is active and the view lacks
            // focus.
            AndroidView(
                factory = { context -> TerminalScreenView(context).apply { isFocusableInTouchMode = true } },
                modifier = Modifier.fillMaxSize().testTag("terminal_screen"),
                update = { view ->
                    view.connection = connection
                    view.setAppearance(settings.theme, accentColor.toArgb(), settings.font, settings.cursorStyle)
                    view.textSizePx = settings.fontSizeSp * view.resources.displayMetrics.scaledDensity
                    view.suggest = if (settings.suggestions) terminalVM::suggestCommand else null
                    view.onCommandRun = terminalVM::recordCommand
                    view.onReconnectRequested = { terminalVM.connect(tab.id, target) }
                    view.onContextMenu = { x, y -> menu = view to IntOffset(x.roundToInt(), y.roundToInt()) }
                    if (isActive && !view.hasFocus()) view.requestFocus()
                },
            )
            // A zero-size box placed at the stored pixel offset anchors the menu at the
            // right-click point. Every item clears the menu state before it acts, and Copy is
            // offered only while the view has a selection.
            menu?.let { (view, at) ->
                Box(Modifier.offset { at }.size(0.dp)) {
                    RemDropdownMenu(expanded = true, onDismissRequest = { menu = null }, modifier = Modifier.testTag("terminal_context_menu")) {
                        if (view.hasSelection) DropdownMenuItem(text = { Text("Copy") }, onClick = { menu = null; view.copySelection() })
                        DropdownMenuItem(text = { Text("Paste") }, onClick = { menu = null; view.paste() })
                        DropdownMenuItem(text = { Text("Select all") }, onClick = { menu = null; view.selectAll() })
                    }
                }
            }
        }
    }

    // The dialogs are drawn outside the column, over the page. Dismissing either dialog answers
    // with a refusal: false for the host key, or a null password.
    when (val current = status) {
        is TerminalStatus.ConfirmingHostKey -> AlertDialog(
            onDismissRequest = { connection.answerHostKey(false) },
            modifier = Modifier.testTag("terminal_host_key"),
            title = { Text(if (current.check.changed) "The server's identity changed" else "Trust this server?") },
            text = {
                Text(
                    buildString {
                        append("${current.check.hostname}:${current.check.port} identifies itself with the ")
                        append("${current.check.keyType} key ${current.check.fingerprint}.")
                        // The earlier fingerprint is added only when the check carries one, which
                        // is the case for a changed key.
                        current.check.previousFingerprint?.let { append(" Before, it was $it.") }
                    },
                )
            },
            confirmButton = { PrimaryDialogButton("Trust", Modifier.testTag("terminal_host_key_trust")) { connection.answerHostKey(true) } },
            dismissButton = { TextButton(onClick = { connection.answerHostKey(false) }) { Text("Cancel") } },
        )
        is TerminalStatus.NeedsPassword -> {
            // remember(current) clears the field and the checkbox whenever a new NeedsPassword
            // value arrives, for example the retry after a rejected password.
            var password by remember(current) { mutableStateOf("") }
            var rememberIt by remember(current) { mutableStateOf(false) }
            AlertDialog(
                onDismissRequest = { connection.answerPassword(null, false) },
                modifier = Modifier.testTag("terminal_password"),
                title = { Text("Password for ${current.label}") },
                text = {
                    Column {
                        // The retry flag adds the rejection line above the field.
                        if (current.retry) Text("That password was not accepted.", color = MaterialTheme.colorScheme.error)
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { connection.answerPassword(password, rememberIt) }),
                            modifier = Modifier.testTag("terminal_password_field"),
                        )
                        // The checkbox appears only when remembering is allowed. Otherwise
                        // rememberIt stays false in the answer.
                        if (current.canRemember) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = rememberIt, onCheckedChange = { rememberIt = it })
                                Text("Remember the password")
                            }
                        }
                    }
                },
                confirmButton = { PrimaryDialogButton("Connect") { connection.answerPassword(password, rememberIt) } },
                dismissButton = { TextButton(onClick = { connection.answerPassword(null, false) }) { Text("Cancel") } },
            )
        }
        else -> Unit
    }
}

/**
 * Shows one line of status text. The action button appears only when a label is given, and the
 * default action does nothing.
 */
@Composable
private fun TerminalStatusBar(text: String, actionLabel: String? = null, onAction: () -> Unit = {}) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            if (actionLabel != null) TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/** Saved hosts to connect to, and a field for any `user@host[:port]`. */
@Composable
private fun TerminalTargetPicker(
    hosts: List<com.evratra.rembrowse.model.SshHost>,
    onShowTarget: (TerminalTarget) -> Unit,
    onOpenTerminalSettings: () -> Unit,
    modifier: Modifier,
) {
    var address by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    // Both Go on the keyboard and the Connect button run this lambda. A parse failure sets invalid
    // instead of leaving the page, and the next edit clears the flag.
    val go = {
        val parsed = TerminalUrls.parseAddress(address)
        if (parsed != null) onShowTarget(parsed) else invalid = true
    }
    Box(modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("terminal_picker"), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = 560.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("New terminal", style = MaterialTheme.typography.headlineSmall)
            // The empty-hosts hint appears alone, while the address field below stays available.
            if (hosts.isEmpty()) {
                Text("No saved hosts yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Each saved host opens by id through SavedHost, without parsing an address.
            hosts.forEach { host ->
                OutlinedButton(
                    onClick = { onShowTarget(TerminalTarget.SavedHost(host.id)) },
                    modifier = Modifier.fillMaxWidth().testTag("terminal_pick_${host.id}"),
                ) {
                    // The name and address share one line. weight(1f) lets the text fill the
                    // button's width.
                    Text("${host.displayName}  ·  ${host.address}", modifier = Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = address,
                onValueChange = { address = it; invalid = false },
                label = { Text("user@host[:port]") },
                singleLine = true,
                isError = invalid,
                supportingText = if (invalid) ({ Text("Type an address like me@example.com or me@example.com:2222.") }) else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { go() }),
                modifier = Modifier.fillMaxWidth().testTag("terminal_address"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryDialogButton("Connect", Modifier.testTag("terminal_connect")) { go() }
                TextButton(onClick = onOpenTerminalSettings) { Text("Terminal settings") }
            }
        }
    }
}
