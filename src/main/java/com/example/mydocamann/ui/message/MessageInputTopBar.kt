/*
 * Builds the top app bar of the message input screen as a composable function object, with a
 * divider drawn under it. The bar's three actions share state owned by the caller. The first
 * toggles the scan-list visibility flag. The second navigates to the scan screen for this patient.
 * The third checks the message text, turns each scan into an attachment, and launches a coroutine
 * that saves the message. The camera and save buttons stay disabled until the patient state holds
 * a value.
 */
package com.example.mydocamann.ui.message

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.Patient
import com.example.mydocamann.data.Scan
import com.example.mydocamann.data.ScanQueries
import com.example.mydocamann.ui.common.vibrateShort
import com.example.mydocamann.ui.nav.Destinations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageInputTopBar(
    private val context: Context,
    private val navController: NavController,
    private val scans: List<Scan>,
    private val patientId: Long,
    private val patient: State<Patient?>,
    private val messageText: MutableState<String>,
    private val errorMsg: MutableState<String?>,
    private val scope: CoroutineScope,
    private val selectedType: MutableState<MessageType>,
    private val messageQueries: MessageQueries,
    private val scanQueries: ScanQueries,
    private val onMessageSaved: (Boolean) -> Unit,
    private val showScanList: MutableState<Boolean>,
    private val isCopy: MutableState<Boolean>
) : @Composable () -> Unit {

    /**
     * The opt-in is required because TopAppBar is an experimental Material 3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        // The Column stacks the bar and the divider vertically, so they render as one block.
        Column {
            TopAppBar(
                title = { Text("Nachricht") },
                navigationIcon = {
                    BackButtonContent(context, navController)()
                },
                actions = {
                    MessageInputScreenScanCountButton(
                        context = context,
                        count = scans.size,
                        onClick = remember { { showScanList.value = !showScanList.value } }
                    )

                    IconButton(
                        onClick = remember(context, navController, patientId) {
                            {
                                vibrateShort(context)
                                // The route is the scan destination followed by the patient id, so
                                // patientId 42 gives "${Destinations.GOOGLE_SCAN_SCREEN}/42".
                                navController.navigate("${Destinations.GOOGLE_SCAN_SCREEN}/$patientId")
                            }
                        },
                        enabled = patient.value != null
                    ) {
                        // These buttons show only an icon, so the content description is the text
                        // that accessibility services announce.
                        Icon(Icons.Default.PhotoCamera, contentDescription = "Scanner öffnen")
                    }

                    IconButton(
                        onClick = remember<() -> Unit>(
                            context, patient, messageText, errorMsg, scans, scope,
                            selectedType, messageQueries, patientId, scanQueries, onMessageSaved
                        ) {
                            // The save label makes the early returns below leave only this click
                            // lambda. The remember keys rebuild the lambda whenever one of the
                            // listed captured values changes.
                            save@{
                                vibrateShort(context)
                                // The patient is read again at click time, so if it is null the
                                // save stops silently even though the button is usually disabled
                                // then.
                                val currentPatient = patient.value ?: return@save
                                // A blank check rejects both empty and whitespace-only text, such
                                // as "  ". It sets the error and stops before any attachment or
                                // coroutine is created.
                                if (messageText.value.isBlank()) {
                                    errorMsg.value = "Bitte Nachricht eingeben"
                                    return@save
                                }
                                // Clears an error left by an earlier failed attempt once the text
                                // passes the check.
                                errorMsg.value = null
                                // Attachments are built on the click thread from the current scan
                                // list, one per scan, in the same order, before the coroutine
                                // starts.
                                val attachments = scans.map { scanToAttachment(it) }
                                // The save runs as a MessageInputScreenSaveMessage block on the
                                // given scope, so the click returns without waiting for the save
                                // to finish.
                                scope.launch(
                                    block = MessageInputScreenSaveMessage(
                                        context = context,
                                        currentPatient = currentPatient,
                                        attachments = attachments,
                                        scope = scope,
                                        messageQueries = messageQueries,
                                        patientId = patientId,
                                        scans = scans,
                                        selectedType = selectedType,
                                        messageText = messageText,
                                        scanQueries = scanQueries,
                                        onMessageSaved = onMessageSaved,
                                        isCopy = isCopy
                                    )
                                )
                            }
                        },
                        enabled = patient.value != null
                    ) {
                        Icon(Icons.Default.Save, contentDescription = "Nachricht speichern")
                    }
                },
                windowInsets = WindowInsets(0, 0, 0, 0)
            )
            // The divider sits under the bar as the second child of the Column.
            HorizontalDivider()
        }
    }
}
