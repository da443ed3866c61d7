/*
 * Shows the patient list read live from the database and lets the user open, select, edit or
 * delete entries. PatListScreen collects every row from PatientQueries.selectAll as a flow and
 * filters it by a settings flag. It hands each row to PatientRow, which chooses colors, weight and
 * click behavior from patientNumber, isVerified and isDefault. Selection state lives in
 * PatListViewModel and is read back as flows, so row clicks change the view model and the UI
 * follows its state. A LaunchedEffect watches the unfiltered rows and navigates to the
 * verification screen once for each pending patient uid.
 */
package com.example.mydocamann.ui.patient

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.example.mydocamann.R
import com.example.mydocamann.data.Patient
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.ui.nav.Destinations
import com.example.mydocamann.ui.settings.SettingsDataStore
import kotlinx.coroutines.Dispatchers

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PatientRow(
    patient: Patient,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    onItemClick: () -> Unit,
    onLongClick: () -> Unit,
    onEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onVerifyClick: () -> Unit,
) {
    // A patientNumber of 0 marks a row as assigned. That flag outranks the verification status for
    // color, counts as a default patient for bold text, and hides the number, the birth date, the
    // edit and delete icons and the long-click.
    val assignedByVorsorger = patient.patientNumber == 0L
    // isVerified values: 1 means verified and the row is drawn in normal colors; 2 means pending
    // and the row is gray; any other value is drawn red.
    val isVerified = patient.isVerified == 1L
    val isVerificationPending = patient.isVerified == 2L
    // Example: isDefault 0 with patientNumber 0 still gives a default patient, so the name is
    // drawn bold.
    val isDefaultPatient = patient.isDefault == 1L || assignedByVorsorger
    val textColor =
        when {
            assignedByVorsorger -> MaterialTheme.colorScheme.primary // ← absoluter Vorrang #1
            isVerified -> MaterialTheme.colorScheme.onSurface
            isVerificationPending -> Color.Gray
            else -> Color.Red
        }
    // The icon tint follows the same order as textColor, but a verified row gets onSurfaceVariant,
    // so its chevron is drawn in a softer color than its name.
    val iconTint =
        when {
            assignedByVorsorger -> MaterialTheme.colorScheme.primary
            isVerified -> MaterialTheme.colorScheme.onSurfaceVariant
            isVerificationPending -> Color.Gray
            else -> Color.Red
        }

    val fontWeight = if (isDefaultPatient) FontWeight.Bold else FontWeight.Normal

    // Zugeordnete Patienten haben keinen Long-Click
    val rowModifier = if (assignedByVorsorger) {
        // Passing null for onLongClick makes a long press do nothing, so assigned rows can never
        // start selection mode from here.
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                indication = rememberRipple(bounded = true),
                interactionSource = remember { MutableInteractionSource() },
                onLongClick = null,
                onClick = onItemClick
            )
    } else {
        // Each branch remembers its own MutableInteractionSource. The ripple therefore belongs to
        // this row's interactions only.
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                indication = rememberRipple(bounded = true),
                interactionSource = remember { MutableInteractionSource() },
                onLongClick = onLongClick,
                onClick = onItemClick
            )
    }

    // Both text columns use alignByBaseline, so the number's first line sits on the same baseline
    // as the name.
    Row(
        modifier = rowModifier
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The 50dp column stays in the layout even when it is empty. Assigned rows therefore keep
        // their names in line with the names of numbered rows.
        Column(
            modifier = Modifier
                .padding(end = 8.dp)
                .alignByBaseline()
                .width(50.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (!assignedByVorsorger) {
                // "%4d" right-pads the number to four characters, so 7 becomes "   7" and 1234
                // stays "1234". With the monospace font and TextAlign.End, numbers up to four
                // digits line up at the right. String.format uses the default locale here.
                Text(
                    text = String.format("%4d", patient.patientNumber),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = 18.sp,
                        color = textColor,
                        fontWeight = fontWeight,
                        fontFamily = FontFamily.Monospace
                    ),
                    textAlign = TextAlign.End
                )
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .alignByBaseline(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name is shown as name, then vorname, on a single line. It is cut with an
            // ellipsis so the icons on the right keep their room.
            Text(
                text = "${patient.name} ${patient.vorname}",
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 18.sp,
                    color = textColor,
                    fontWeight = fontWeight
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (!assignedByVorsorger) {
                Text(
                    text = patient.geburtsdatum,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = textColor,
                        fontWeight = fontWeight
                    ),
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }

        // Computerbetrieben zugeordnete Patienten erhalten kein Bearbeiten/Löschen-Icon
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The edit and delete buttons appear only on the selected rows while selection mode is
            // on. Several selected rows each show their own pair.
            if (isSelectionMode && isSelected && !assignedByVorsorger) {
                IconButton(
                    onClick = onEditClick,
                    content = {
                        Icon(
                            imageVector = Icons.Default.People,
                            contentDescription = stringResource(R.string.patlist_edit_patient_description)
                        )
                    },
                    modifier = Modifier.size(48.dp)
                )
                IconButton(
                    onClick = onDeleteClick,
                    content = {
                        Icon(
                            imageVector = Icons.Default.DeleteForever,
                            contentDescription = stringResource(R.string.patlist_delete_patient_description)
                        )
                    },
                    modifier = Modifier.size(48.dp)
                )
            }
            // The chevron has no content description, so accessibility services skip it as
            // decoration.
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = iconTint
            )
        }
    }
}

/**
 * The default viewModel() call builds PatListViewModel through a factory that takes
 * patientQueries. Compose keeps that instance for the current ViewModelStoreOwner, so the same
 * instance returns on recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatListScreen(
    patientQueries: PatientQueries,
    navController: NavController,
    onNewPatient: () -> Unit,
    onPatientSelected: (patientId: Long) -> Unit,
    onEditPatient: (Long) -> Unit,
    viewModel: PatListViewModel = viewModel(factory = PatListViewModelFactory(patientQueries)),
    verificationViewModel: VerificationViewModel,
) {
    HorizontalDivider()

    val context = LocalContext.current

    // The DataStore wrapper is created once for each composition of this screen and is not rebuilt
    // on recomposition.
    val dataStore = remember { SettingsDataStore(context) }
    // The initial value is false. Until the settings flow emits, rows with patientNumber 0 or
    // below stay hidden.
    val showSystemMessages by dataStore.showSystemMessages.collectAsState(initial = false)

    // Remembering the flow keyed on patientQueries keeps recompositions from starting a new query.
    // asFlow re-runs selectAll when the table changes, and mapToList does that work on
    // Dispatchers.IO.
    val patientsQuery = remember(patientQueries) {
        patientQueries.selectAll().asFlow().mapToList(Dispatchers.IO)
    }
    // Until the first query result arrives the list is empty, so the placeholder text can show for
    // a moment even when patients exist.
    val allPatients by patientsQuery.collectAsState(initial = emptyList())
    // The filter keeps only patientNumber > 0, so it removes the assigned number-0 rows and any
    // negative numbers. The result is recomputed only when the rows or the flag change.
    val patients = remember(allPatients, showSystemMessages) {
        if (showSystemMessages) allPatients else allPatients.filter { it.patientNumber > 0 }
    }

    val scope = rememberCoroutineScope()
    // Both selection values come from StateFlows in the view model. Every toggle recomposes the
    // top bar and every row that reads them.
    val isSelectionMode by viewModel.isSelectionMode.collectAsState()
    val selectedPatients by viewModel.selectedPatients.collectAsState()
    // Ausstehende Verifizierung: direkt zur Verifizierung wechseln
    // Once per uid, so coming back from that verification leaves the user on the list.
    var openedVerificationUid by rememberSaveable { mutableStateOf<String?>(null) }
    // The effect restarts on each new list emission. It reads allPatients and not the filtered
    // list, so a pending patient hidden by the settings flag still triggers the navigation.
    LaunchedEffect(allPatients) {
        // Only the first pending patient with a uid is considered. If that one has already been
        // opened, later pending patients are not checked in this pass.
        val target = allPatients.firstOrNull { it.isVerified == 2L && it.uid != null }
        if (target != null && target.uid != openedVerificationUid) {
            // The uid is saved before navigating. When the user returns and the effect runs again,
            // the same target is then skipped.
            openedVerificationUid = target.uid
            // The route carries patientNumber and uid as path segments after the verification
            // destination.
            navController.navigate("${Destinations.VERIFICATION_SCREEN}/${target.patientNumber}/${target.uid}")
        }
    }

    // Scaffold applies the system bar insets to the content padding only. The top bar sets its own
    // windowInsets to zero below.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        contentWindowInsets = WindowInsets.systemBars,
        topBar = {
            Column {
                // In selection mode the title shows a hint, the back arrow replaces the close
                // button and the add action is hidden.
                TopAppBar(
                    title  = {
                        Text(
                            text = if (isSelectionMode)
                                stringResource(R.string.patlist_selection_mode_hint)
                            else
                                stringResource(R.string.patlist_top_bar_title),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 16.sp,
                            style = MaterialTheme.typography.headlineMedium.copy(fontFamily = FontFamily.Serif)
                        )
                    },
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    navigationIcon = {
                        if (isSelectionMode) {
                            // Leaving selection mode is left to the view model. Whether the
                            // selection is also cleared depends on exitSelectionMode.
                            IconButton(
                                onClick = { viewModel.exitSelectionMode() },
                                content = {
                                    Icon(
                                        imageVector = Icons.Filled.ArrowBack,
                                        contentDescription = context.getString(R.string.patlist_cancel_selection_description)
                                    )
                                },
                                modifier = Modifier.size(70.dp)
                            )
                        } else {
                            // The safe cast means a context that is not a ComponentActivity makes
                            // this button do nothing.
                            IconButton(
                                onClick = { (context as? ComponentActivity)?.finish() },
                                content = {
                                    Icon(
                                        imageVector = Icons.Outlined.Close,
                                        contentDescription = context.getString(R.string.patlist_cancel_description)
                                    )
                                },
                                modifier = Modifier.size(70.dp)
                            )
                        }
                    },
                    actions = {
                        if (!isSelectionMode) {
                            // onNewPatient is a callback from the caller. The screen only forwards
                            // the tap.
                            IconButton(
                                onClick = onNewPatient,
                                content = {
                                    Icon(
                                        imageVector = Icons.Outlined.Add,
                                        contentDescription = context.getString(R.string.patlist_add_patient_description)
                                    )
                                }, modifier = Modifier.size(70.dp)
                            )
                        }
                    }
                )
                // The divider sits inside the topBar slot, so it stays fixed above the list while
                // it scrolls.
                HorizontalDivider()
            }
        }

    ) { innerPadding ->
        if (patients.isEmpty()) {
            // Platzhaltertext wenn keine Patienten vorhanden sind
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // This text appears whenever the filtered list is empty. That includes the case
                // where all stored rows were hidden by the system-message filter.
                Text(
                    text = "Sie haben noch keinen Patienten erfasst. " +
                            "Tippen Sie auf das Plus-Zeichen in der rechten oberen Ecke, um einen Patienten einzugeben",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // Column mit Patientenliste
            Column(
                modifier = Modifier.padding(innerPadding)
            ) {
                // Tipptext über der Liste
                Text(
                    text = "Tippen Sie auf einen Namen in der Liste, um zur Nachrichteneingabe zu gelangen.",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
                )
                // HorizontalDivider unter dem Tipptext
                HorizontalDivider()

                // fillMaxSize inside the Column gives the list the space left under the hint text
                // and divider, and it scrolls within that space.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by id keeps each row's remembered interaction state attached to the
                    // same patient when rows are inserted, removed or reordered.
                    items(patients, key = { it.id }) { patient ->
                        val isSelected = selectedPatients.contains(patient.id)

                        PatientRow(
                            patient = patient,
                            isSelected = isSelected,
                            isSelectionMode = isSelectionMode,
                            onItemClick = {
                                if (isSelectionMode) {
                                    // Removing the last selected patient also leaves selection
                                    // mode, so the top bar switches back to the normal title and
                                    // the close button.
                                    viewModel.toggleSelection(patient.id)
                                } else {
                                    // Shows the not-verified notice only for patients that have a
                                    // uid, are neither verified (1) nor pending verification (2),
                                    // and are not number 0. Patients without a uid, or with status
                                    // 1, fall through to onPatientSelected, so they open normally.
                                    if (patient.uid != null && patient.isVerified != 2L && patient.isVerified != 1L && patient.patientNumber != 0L) {
                                        // Example: uid "a", isVerified 0, patientNumber 5 shows
                                        // this toast and does not navigate. The same row with
                                        // patientNumber 0 skips both toasts and calls
                                        // onPatientSelected(0).
                                        Toast.makeText(context, context.getString(R.string.patlist_patient_not_verified), Toast.LENGTH_SHORT).show()
                                    } else if (patient.isVerified == 2L && patient.uid != null) {
                                        // This branch is reached only when isVerified is 2 and the
                                        // uid is present. The user stays on the list.
                                        Toast.makeText(context, context.getString(R.string.patlist_verification_pending), Toast.LENGTH_SHORT).show()
                                    } else {
                                        // The callback receives patientNumber and not the database
                                        // id, unlike the selection and delete calls.
                                        onPatientSelected(patient.patientNumber)
                                    }
                                }
                            },
                            onLongClick = {
                                if (!isSelectionMode && patient.patientNumber != 0L) {
                                    // Entering selection mode must come before the toggle, so the
                                    // long-pressed patient becomes the first selected entry.
                                    viewModel.enterSelectionMode()
                                    viewModel.toggleSelection(patient.id)
                                }
                            },
                            onEditClick = { onEditPatient(patient.patientNumber) },
                            onDeleteClick = {
                                viewModel.deletePatient(patient.id)
                                val messageText = if (patient.patientNumber == 0L)
                                        context.getString(R.string.patlist_delete_success_automatic)
                                    else
                                        context.getString(R.string.patlist_delete_success)
                                Toast.makeText(
                                    context,
                                    messageText,
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            onVerifyClick = {}
                        )
                    }
                }
            }
        }
    }
}
