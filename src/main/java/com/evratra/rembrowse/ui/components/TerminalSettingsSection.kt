/*
 * Shows the terminal part of the settings screen from a TerminalUiState and sends every change
 * that should last through the callbacks in TerminalSettingsActions. It keeps only short-lived UI
 * state of its own: the host being edited, whether the import dialog is open, and the name typed
 * for a new key. HostEditor and KeyImporter are composed at the end of the main composable
 * whenever that state is set, and they clear it through onClose. Small private helpers draw the
 * dividers, the title-and-subtitle rows, the chip choice rows and the single-line fields, so every
 * list looks alike. HostEditor checks its fields before it enables Save, and KeyImporter stays
 * open until onImportKey reports success.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.SshAuthMethod
import com.evratra.rembrowse.model.SshHost
import com.evratra.rembrowse.model.SshKeyInfo
import com.evratra.rembrowse.model.TerminalCursorStyle
import com.evratra.rembrowse.model.TerminalFont
import com.evratra.rembrowse.model.TerminalThemePreset
import com.evratra.rembrowse.viewmodel.TerminalUiState

/**
 * Settings → Terminal: saved hosts (add, edit, delete, connect), keys (generate, import, delete),
 * known hosts (forget), the look of the terminal, and command suggestions and history.
 */
@Composable
internal fun TerminalSettingsSection(terminal: TerminalUiState, actions: TerminalSettingsActions) {
    // Used only for the muted hint shown when there are no known hosts.
    val colors = MaterialTheme.colorScheme
    // The host being edited; a blank id is a new host.
    var editing by remember { mutableStateOf<SshHost?>(null) }
    // True while the KeyImporter dialog is shown; the dialog sets it back to false through
    // onClose.
    var importing by remember { mutableStateOf(false) }

    Text("Saved hosts", style = MaterialTheme.typography.titleSmall)
    // One row per saved host, tagged with its id. Delete passes only the id to onDeleteHost right
    // away.
    terminal.hosts.forEach { host ->
        TerminalItemRow(host.displayName, host.address, "terminal_host_${host.id}") {
            TextButton(onClick = { actions.onConnectHost(host) }) { Text("Connect") }
            // Putting the host into editing opens HostEditor, with its fields filled in from this
            // host.
            TextButton(onClick = { editing = host }) { Text("Edit") }
            RemIconButton(Icons.Outlined.DeleteOutline, "Delete ${host.displayName}", { actions.onDeleteHost(host.id) })
        }
    }
    // The blank id is what makes HostEditor use the "Add host" title rather than "Edit …".
    OutlinedButton(
        onClick = { editing = SshHost(id = "", label = "", hostname = "", username = "") },
        modifier = Modifier.padding(vertical = 8.dp).testTag("terminal_add_host"),
    ) { Text("Add host") }

    TerminalSectionDivider()
    Text("Keys", style = MaterialTheme.typography.titleSmall)
    terminal.keys.forEach { key ->
        TerminalItemRow(key.name, "${key.type} · ${key.fingerprint}", "terminal_key_${key.id}") {
            RemIconButton(Icons.Outlined.DeleteOutline, "Delete key ${key.name}", { actions.onDeleteKey(key.id) })
        }
        // The public key line, selectable so it can be copied into the server's ~/.ssh/authorized_keys.
        SelectionContainer { Text(key.publicKey, style = MaterialTheme.typography.bodySmall) }
    }
    // Remembered across recompositions, so a half-typed name survives other state changes on this
    // screen.
    var keyName by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = keyName,
            onValueChange = { keyName = it },
            label = { Text("Key name") },
            singleLine = true,
            modifier = Modifier.weight(1f).testTag("terminal_key_name"),
        )
        // The current text goes to onGenerateKey before the field is reset to empty for the next
        // key.
        OutlinedButton(
            onClick = { actions.onGenerateKey(keyName); keyName = "" },
            modifier = Modifier.testTag("terminal_generate_key"),
        ) { Text("Generate") }
        TextButton(onClick = { importing = true }, modifier = Modifier.testTag("terminal_import_key")) { Text("Import…") }
    }

    TerminalSectionDivider()
    Text("Known hosts", style = MaterialTheme.typography.titleSmall)
    // The hint takes the place of the list; with no entries the forEach below draws nothing.
    if (terminal.knownHosts.isEmpty()) {
        Text("Servers you trust are remembered here.", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
    terminal.knownHosts.forEach { known ->
        TerminalItemRow(known.hostPort, "${known.keyType} · ${known.fingerprint}", "terminal_known_${known.hostPort}") {
            TextButton(onClick = { actions.onForgetKnownHost(known.hostPort) }) { Text("Forget") }
        }
    }

    TerminalSectionDivider()
    val settings = terminal.settings
    Text("Appearance", style = MaterialTheme.typography.titleSmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Text size", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        // Each press sends the current size plus or minus one, so at 14 the buttons send 13 and
        // 15; the number shown changes once the settings come back.
        RemIconButton(Icons.Outlined.Remove, "Smaller text", { actions.onSetFontSize(settings.fontSizeSp - 1) })
        Text("${settings.fontSizeSp}", modifier = Modifier.padding(horizontal = 8.dp).testTag("terminal_font_size"))
        RemIconButton(Icons.Outlined.Add, "Larger text", { actions.onSetFontSize(settings.fontSizeSp + 1) })
    }
    // Each enum's entries become chips in the order they are declared, and the entry equal to the
    // current setting is the one drawn as selected.
    TerminalChoiceRow("Theme", TerminalThemePreset.entries, settings.theme, { it.label }, actions.onSetTheme)
    TerminalChoiceRow("Font", TerminalFont.entries, settings.font, { it.label }, actions.onSetFont)
    TerminalChoiceRow("Cursor", TerminalCursorStyle.entries, settings.cursorStyle, { it.label }, actions.onSetCursorStyle)

    TerminalSectionDivider()
    SwitchRow(
        "Suggest commands",
        "Shows the rest of a command you ran before as you type; Tab or → accepts it.",
        settings.suggestions,
        actions.onSetSuggestions,
        "terminal_suggestions",
    )
    SwitchRow(
        "Remember commands",
        "Keeps the commands you run on this device for suggestions.",
        settings.rememberCommands,
        actions.onSetRememberCommands,
        "terminal_remember_commands",
    )
    // Disabled when the count is zero. The label shows the count, so the user sees how much will
    // be removed.
    TextButton(
        onClick = actions.onClearCommandHistory,
        enabled = terminal.rememberedCommands > 0,
        modifier = Modifier.testTag("terminal_clear_history"),
    ) { Text("Clear remembered commands (${terminal.rememberedCommands})") }

    // Setting editing to null takes HostEditor out of composition, so its remembered fields start
    // again from the next host that is opened, not from the last one.
    editing?.let { host -> HostEditor(host, terminal.keys, actions, onClose = { editing = null }) }
    if (importing) KeyImporter(actions, onClose = { importing = false })
}

@Composable
private fun TerminalSectionDivider() {
    // 8 dp of space above the line and 16 dp below it set each section apart from the one before
    // it.
    Spacer(Modifier.height(8.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun TerminalItemRow(title: String, subtitle: String, tag: String, trailing: @Composable () -> Unit) {
    // Rows are at least 48 dp tall. The weighted column takes whatever width is left, and both of
    // its texts cut off after one line, so long names never push the trailing buttons off the row.
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // In a Row, children without a weight are measured before the weighted column, so these
        // buttons always keep the width they need.
        trailing()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> TerminalChoiceRow(title: String, options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 8.dp))
    // FlowRow wraps chips onto new lines on narrow screens. selectableGroup lets accessibility
    // services treat the chips as one set of choices.
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

/** Adds or edits a saved host; a password typed here is stored with it. */
@Composable
private fun HostEditor(host: SshHost, keys: List<SshKeyInfo>, actions: TerminalSettingsActions, onClose: () -> Unit) {
    // Each field is copied from the host when the dialog opens. Changes stay local until Save
    // hands them over as a copy of the host.
    var label by remember { mutableStateOf(host.label) }
    var hostname by remember { mutableStateOf(host.hostname) }
    var port by remember { mutableStateOf(host.port.toString()) }
    var username by remember { mutableStateOf(host.username) }
    var auth by remember { mutableStateOf(host.auth) }
    // A host's own key wins, then the first key in the list, then null. For example, a new host
    // with keys [a, b] starts with a.
    var keyId by remember { mutableStateOf(host.keyId ?: keys.firstOrNull()?.id) }
    // Always starts empty, because a saved password is never loaded into this field.
    // hasSavedPassword only changes the label and shows the checkbox to forget it.
    var password by remember { mutableStateOf("") }
    var clearPassword by remember { mutableStateOf(false) }
    // "22" gives 22, while "0", "70000", "abc" or an empty field give null, and null disables
    // Save.
    val portNumber = port.toIntOrNull()?.takeIf { it in 1..65535 }
    // A blank hostname fails, and so does key login with no key picked, for example when there are
    // no keys. Password login needs no key, and username is not checked.
    val valid = hostname.isNotBlank() && portNumber != null && (auth == SshAuthMethod.PASSWORD || keyId != null)
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("terminal_host_editor"),
        title = { Text(if (host.id.isBlank()) "Add host" else "Edit ${host.displayName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TerminalField("Name", label, { label = it }, "host_label")
                TerminalField("Host", hostname, { hostname = it }, "host_hostname")
                TerminalField("Port", port, { port = it }, "host_port", KeyboardType.Number)
                TerminalField("User", username, { username = it }, "host_username")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Positional arguments are selected, onClick and label. Switching the login
                    // method leaves keyId and password as they are, so switching back restores
                    // them.
                    FilterChip(auth == SshAuthMethod.PASSWORD, { auth = SshAuthMethod.PASSWORD }, { Text("Password") })
                    FilterChip(auth == SshAuthMethod.KEY, { auth = SshAuthMethod.KEY }, { Text("Key") })
                }
                if (auth == SshAuthMethod.KEY) {
                    // With no keys the hint shows and keyId stays null, so Save stays disabled
                    // until a key exists.
                    if (keys.isEmpty()) Text("Generate or import a key first.", color = MaterialTheme.colorScheme.error)
                    keys.forEach { key -> FilterChip(keyId == key.id, { keyId = key.id }, { Text(key.name) }) }
                } else {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text(if (host.hasSavedPassword) "New password (optional)" else "Password (optional)") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.testTag("host_password"),
                    )
                    // The option to forget a password appears only for a host that already has one
                    // saved.
                    if (host.hasSavedPassword) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(clearPassword, { clearPassword = it })
                            Text("Forget the saved password")
                        }
                    }
                }
            }
        },
        confirmButton = {
            PrimaryDialogButton("Save", Modifier.testTag("host_save"), enabled = valid) {
                // copy keeps the host's id and every field not set here, so an edit replaces the
                // same host. The fallback of 22 only satisfies the type, since Save is enabled
                // only when portNumber is non-null. keyId is dropped for password login. An empty
                // password becomes null, and the clear flag is passed as it is.
                actions.onSaveHost(
                    host.copy(
                        label = label,
                        hostname = hostname,
                        port = portNumber ?: 22,
                        username = username,
                        auth = auth,
                        keyId = if (auth == SshAuthMethod.KEY) keyId else null,
                    ),
                    password.ifEmpty { null },
                    clearPassword,
                )
                // Closes right after calling onSaveHost, without waiting on any result.
                onClose()
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

/** Imports a pasted private key; a key that can't be read keeps the dialog open with the reason. */
@Composable
private fun KeyImporter(actions: TerminalSettingsActions, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var privateKey by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    // Holds the message from the last failed import. It is reset whenever the private key text
    // changes.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("terminal_key_importer"),
        title = { Text("Import a private key") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TerminalField("Name", name, { name = it }, "import_name")
                OutlinedTextField(
                    value = privateKey,
                    onValueChange = { privateKey = it; error = null },
                    label = { Text("Private key") },
                    minLines = 3,
                    maxLines = 6,
                    modifier = Modifier.fillMaxWidth().testTag("import_key"),
                )
                OutlinedTextField(
                    value = passphrase,
                    onValueChange = { passphrase = it },
                    label = { Text("Passphrase (if any)") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            PrimaryDialogButton("Import", Modifier.testTag("import_confirm"), enabled = privateKey.isNotBlank()) {
                // onImportKey returns a Result straight away. Success closes the dialog, and
                // failure shows the exception's message, or the fixed text when the message is
                // null.
                actions.onImportKey(name, privateKey, passphrase.ifEmpty { null })
                    .onSuccess { onClose() }
                    .onFailure { error = it.message ?: "The key can't be read." }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

@Composable
private fun TerminalField(label: String, value: String, onChange: (String) -> Unit, tag: String, type: KeyboardType = KeyboardType.Text) {
    // Every plain field is one line and full width. Only the keyboard type varies, and the port
    // field passes Number.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}
