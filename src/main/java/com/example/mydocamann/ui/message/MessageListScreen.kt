/*
 * Shows the message list of one patient and lets the user filter it by direction, select and
 * delete messages, and open single messages. The patient record comes from PatientQueries. The
 * message list, direction, selection and filter state come from the view model's flows and are
 * collected as Compose state, so the view model is the single source the screen redraws from.
 * Events from UiEventBus feed an acknowledgement dialog. Each list entry is drawn by MessageRow,
 * with an attachment flag loaded per row through ScanQueries. Selection mode changes both the top
 * row (delete button) and each row's trailing icons.
 */
package com.example.mydocamann.ui.message

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.mydocamann.data.Message
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.Patient
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.data.ScanQueries
import com.example.mydocamann.ui.common.CopyButton
import com.example.mydocamann.ui.common.UiEventBus
import com.example.mydocamann.ui.common.vibrateShort
import com.example.mydocamann.ui.theme.FilterOrange
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Draws one message as a clickable row with a left icon column, a flexible text column and a
 * trailing area whose content depends on selection mode. Text is bold while erfolgreichGesendet is
 * 0. The star is orange only when that same field is 3: a value of 0 gives bold text with a gray
 * star, and 3 gives normal weight with an orange star.
 */
@Composable
private fun MessageRow(
    message: Message,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    isSystemMessage: Boolean,
    hasAttachment: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onCopyClick: () -> Unit,
    onSelectClick: () -> Unit,
    onFavoriteClick: () -> Unit
) {
    // Noch nicht erfolgreich gesendete Nachrichten fett darstellen
    val fontWeight = if (message.erfolgreichGesendet == 0L) FontWeight.Bold else FontWeight.Normal

    // The whole row is the target for tap and long press. The nested IconButtons handle their own
    // taps, so tapping the star or check icon does not also fire the row's onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                indication = rememberRipple(bounded = true),
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClick,
                onLongClick = onLongClick
            )
            .padding(vertical = 12.dp, horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When the star is hidden (a system message, or direction not 0) and there is no
        // attachment, this column has no children and takes no width, so the text starts right
        // after the 8dp padding.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Favoriten-Stern nur für normale Nachrichten mit Richtung 0
            if (!isSystemMessage && message.direction == 0L) {
                IconButton(onClick = onFavoriteClick) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = "Favorit",
                        tint = if (message.erfolgreichGesendet == 3L) FilterOrange else Color.Gray
                    )
                }
            }
            // hasAttachment starts false in the caller's produceState, so the clip icon can appear
            // a moment after the row is first drawn.
            if (hasAttachment) {
                Icon(
                    imageVector = Icons.Default.AttachFile,
                    contentDescription = "Attachments",
                    tint = Color.Gray
                )
            }
        }

        // System messages show their raw stored type string, while normal messages go through
        // MessageType.labelFor for a display label.
        val typeLabel = if (isSystemMessage) message.typ else MessageType.labelFor(message.typ)

        // weight(1f) gives this column all width left after the icon column and trailing icons,
        // which keeps the trailing icons at the right edge.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp)
        ) {
            // Header reads as label, dash, then the timestamp as day.month.year and 24-hour
            // hours:minutes.
            Text(
                text = "$typeLabel - ${formatTimestamp(message.timestamp)}",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = fontWeight
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Only the first line of the message text is shown, and longer text ends in an
            // ellipsis.
            Text(
                text = message.text,
                fontWeight = fontWeight,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Three trailing states. Outside selection mode: a copy button (not for system messages)
        // plus a chevron. In selection mode and selected: an orange check. In selection mode but
        // unselected: nothing, so the row itself is the only way to toggle.
        if (!isSelectionMode) {
            if (!isSystemMessage) {
                CopyButton(onCopyClick)
            }
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = "Anzeigen",
                modifier = Modifier.size(40.dp)
            )
        } else if (isSelected) {
            // Tapping the check calls toggleSelection, which removes this id from the selection it
            // is already in.
            IconButton(onClick = onSelectClick) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "Ausgewählt",
                    tint = FilterOrange
                )
            }
        }
    }
}

/**
 * ts is read as epoch milliseconds and formatted in the device's default locale and time zone. A
 * new formatter is built on every call.
 */
private fun formatTimestamp(ts: Long): String {
    return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(ts))
}

@Composable
fun MessageListScreen(
    patientId: Long?,
    patientQueries: PatientQueries,
    messageQueries: MessageQueries,
    scanQueries: ScanQueries,
    navController: NavController,
    viewModel: MessageListViewModel,
    onNewMessage: (Long?) -> Unit
) {
    // Without a patient the screen renders only a placeholder text and creates no state, effects
    // or dialogs.
    if (patientId == null) {
        Text(text = "Kein Patient ausgewählt")
        return
    }

    val context = LocalContext.current
    // Stays null until the LaunchedEffect below loads the record. While it is null, or if no row
    // is found, the header shows "Patient #" with the id.
    val patientState = remember { mutableStateOf<Patient?>(null) }
    val messages = viewModel.messages.collectAsState()
    val messageDirection = viewModel.messageDirection.collectAsState()
    // Patient id 0 is treated as the system patient, which hides the IN/OUT filter buttons.
    val isSystemPatient = patientId == 0L
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Bestätigungsdialog nach Senden eines neuen Messages
    val showAcknowledgementDialog = remember { mutableStateOf(false) }
    val acknowledgementMessage = remember { mutableStateOf("") }
    // Keyed on patientId, so the lookup runs again when the screen is reused for another patient.
    // executeAsOneOrNull yields null for no matching row.
    LaunchedEffect(patientId) {
        val patient = patientQueries.selectByPatientNumber(patientId).executeAsOneOrNull()
        patientState.value = patient
    }
// Event aus der Senden-Logik abfangen
    LaunchedEffect(Unit) {
        // Keyed on Unit, so a single collection starts when the screen enters composition and is
        // cancelled when it leaves. The collector is handed the dialog text and visibility states.
        UiEventBus.events.collect(AcknowledgementCollector(acknowledgementMessage, showAcknowledgementDialog))
    }

    // Selektionsmodus
    val isSelectionMode = viewModel.isSelectionMode.collectAsState()
    // Holds message ids; rows check membership with contains(message.id).
    val selectedMessages = viewModel.selectedMessages.collectAsState()

// Löschdialog
    if (showDeleteDialog.value) {
        // Confirm vibrates, deletes the selection through the view model, then closes. Cancel and
        // outside taps only close the dialog and leave the selection unchanged.
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    vibrateShort(context)
                    viewModel.deleteSelectedMessages()
                    showDeleteDialog.value = false
                }) {
                    Text("Löschen")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Löschen bestätigen") },
            text = { Text("Sollen die ausgewählten Nachrichten wirklich gelöscht werden?") }
        )
    }

// Dialog für Acknowledgement
    if (showAcknowledgementDialog.value) {
        // Shows whatever text is currently in acknowledgementMessage. OK and dismiss only hide the
        // dialog.
        AlertDialog(
            onDismissRequest = { showAcknowledgementDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showAcknowledgementDialog.value = false }) {
                    Text("OK")
                }
            },
            title = { Text("Bestätigung") },
            text = { Text(acknowledgementMessage.value) }
        )
    }

    // The systemBars insets arrive as screenPadding and are applied to the content column, keeping
    // the header and list out from under the status and navigation bars.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            MessageListTopBar(
                isSelectionMode = isSelectionMode,
                context = context,
                viewModel = viewModel,
                navController = navController,
                isSystemPatient = isSystemPatient,
                onNewMessage = onNewMessage,
                patientId = patientId,
                messageDirection = messageDirection
            )
        },
        contentWindowInsets = WindowInsets.systemBars
    ) { screenPadding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(screenPadding)
        ) {
            // ───── Kopf: Patient, IN/OUT-Buttons ─────
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Patientenname ganz links
                Text(
                    text = patientState.value?.let { "${it.name} ${it.vorname}" } ?: "Patient #$patientId",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge
                )

                // Löschen der ausgewählten Nachrichten
                if (isSelectionMode.value) {
                    // The delete button appears only in selection mode and opens the confirmation
                    // dialog rather than deleting directly.
                    IconButton(onClick = ShowDeleteDialogAction(context, showDeleteDialog)) {
                        Icon(Icons.Default.Delete, contentDescription = "Löschen")
                    }
                }
                // IN/OUT-Buttons (nur für echte Patienten)
                if (!isSystemPatient) {
                    // IN and OUT act as a two-way toggle. Each click vibrates and then sets the
                    // view model's direction, and the button whose direction is current is filled
                    // with FilterOrange.
                    OutlinedButton(
                        onClick = {
                            vibrateShort(context)
                            viewModel.setMessageDirection(MessageDirection.IN)
                        },
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (messageDirection.value == MessageDirection.IN) FilterOrange else Color.Transparent
                        )
                    ) {
                        Text("IN")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    OutlinedButton(
                        onClick = {
                            vibrateShort(context)
                            viewModel.setMessageDirection(MessageDirection.OUT)
                        },
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (messageDirection.value == MessageDirection.OUT) FilterOrange else Color.Transparent
                        )
                    ) {
                        Text("OUT")
                    }
                }
            }

            HorizontalDivider()

            // ───── Nachrichtenliste ─────
            if (messages.value.isEmpty()) {
                // Filter and favourites state are collected only while the list is empty, since
                // they are used only to pick the empty-state text. For OUT the checks run in
                // order: favourites-only wins over a type filter. So with both set, the favourites
                // text is shown. IN always gets the "received" text.
                val filter = viewModel.filter.collectAsState()
                val showFavoritesOnly = viewModel.showFavoritesOnly.collectAsState()
                val message = if (messageDirection.value == MessageDirection.OUT) {
                    when {
                        showFavoritesOnly.value -> "Keine favorisierten Nachrichten vorhanden."
                        filter.value.selectedTypes.isNotEmpty() -> "Sie haben einen Filter gesetzt, schalten Sie ihn aus, um alle Nachrichten anzuzeigen."
                        else -> "Keine gesendeten Nachrichten vorhanden."
                    }
                } else {
                    "Keine empfangenen Nachrichten vorhanden."
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = message,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // Keying items by message id keeps each row's remembered state, such as the
                // attachment flag, tied to its message when the list is reordered or entries are
                // deleted.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(
                        items = messages.value,
                        key = { it.id }
                    ) { message ->
                        val isSelected = selectedMessages.value.contains(message.id)
                        // Starts as false and is filled by produceHasAttachments using
                        // scanQueries. Keyed on message.id, so the check runs again only when the
                        // row shows a different message.
                        val hasAttachments = produceState(false, message.id) { produceHasAttachments(scanQueries, message) }.value
                        // Messages whose type is no MessageType value (the practice's, typed by
                        // their title) are system messages: no favourite star and no copy button.
                        val isSystemMessage = MessageType.entries.none { it.value.toString() == message.typ }

                        // The click, long press, copy and favourite handlers are built fresh for
                        // each row from the current selection state. The check icon toggles this
                        // message's id in the selection directly through the view model.
                        MessageRow(
                            message = message,
                            isSelected = isSelected,
                            hasAttachment = hasAttachments,
                            isSelectionMode = isSelectionMode.value,
                            isSystemMessage = isSystemMessage,
                            onClick = MessageItemClick(context, isSelected, viewModel, message, navController, isSelectionMode),
                            onLongClick = MessageItemLongPress(context, viewModel, message, isSelectionMode),
                            onCopyClick = OpenNewMessageAction(navController, message, onNewMessage, patientId),
                            onSelectClick = {
                                viewModel.toggleSelection(message.id)
                            },
                            onFavoriteClick = ToggleFavoriteAction(context, viewModel, message)
                        )
                    }
                }
            }
        }
    }
}
