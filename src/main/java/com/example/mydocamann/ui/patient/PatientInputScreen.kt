/*
 * Provides the composable screen for entering or editing a patient. It hands the optional patient
 * id to the view model, collects the view model's state flows into Compose State objects and
 * passes those objects on to the title, action and content builders. A local flag controls a wheel
 * date picker. The picked date goes back to the view model, and focus then moves to the email
 * field.
 */
package com.example.mydocamann.ui.patient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.ui.common.WheelDatePickerDialog
import com.example.mydocamann.ui.components.ImeAwareScaffold
import com.example.mydocamann.ui.di.PatientInputViewModelFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The view model defaults to one built by PatientInputViewModelFactory from the two query objects,
 * so callers only need to supply their own when they want a different instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatientInputScreen(
    patientId: Long? = null,
    patientQueries: PatientQueries,
    messageQueries: MessageQueries,
    navController: NavController,
    viewModel: PatientInputViewModel = viewModel(
        factory = PatientInputViewModelFactory(patientQueries, messageQueries)
    ),
    contentPadding: PaddingValues = PaddingValues(16.dp)
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Each requester is remembered so the same instance stays attached to its field across
    // recompositions, and focus requests from callbacks reach that field.
    val focusRequesterPatientNumber = remember { FocusRequester() }
    val focusRequesterVorname = remember { FocusRequester() }
    val focusRequesterName = remember { FocusRequester() }
    val focusRequesterEmail = remember { FocusRequester() }
    // Keyed on patientId, the load runs on first composition and again only when the id changes,
    // not on every recomposition.
    LaunchedEffect(patientId) { viewModel.loadPatient(patientId) }
    // The State objects themselves, not their current values, are passed down, so each read
    // happens in the child that uses it.
    val patientNumber = viewModel.patientNumber.collectAsState()
    val vorname = viewModel.vorname.collectAsState()
    val name = viewModel.name.collectAsState()
    val geburtsdatum = viewModel.geburtsdatum.collectAsState()
    val email = viewModel.email.collectAsState()
    val isDefault = viewModel.isDefault.collectAsState()
    val errorMsg = viewModel.errorMsg.collectAsState()
    val duplicateNumber = viewModel.duplicateNumber.collectAsState()
    val isEditMode = viewModel.isEditMode.collectAsState()
    val patient = viewModel.patient.collectAsState()
    // Held with remember, so the picker's open state survives recomposition but not a
    // configuration change.
    val showDatePicker = remember { mutableStateOf(false) }

    if (showDatePicker.value) {
        val birthDate = geburtsdatum.value
        // Without a parseable birth date the picker starts at June 15th, 40 years ago
        val initialMillis = remember(birthDate) {
            // SimpleDateFormat.parse throws on text that does not match, and the catch turns that
            // into null, which selects the fallback below. For example, "03.07.1985" yields
            // midnight of that day in the default time zone.
            try {
                if (birthDate.isBlank()) null
                else SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    .parse(birthDate)?.time
            } catch (e: Exception) { null }
        } ?: Calendar.getInstance().apply { add(Calendar.YEAR, -40); set(Calendar.MONTH, 5); set(Calendar.DAY_OF_MONTH, 15) }.timeInMillis
        // The first lambda closes the picker. The second stores the chosen millis through
        // onDateSelected and then moves focus to the email field.
        WheelDatePickerDialog(
            { showDatePicker.value = false },
            { millis -> viewModel.onDateSelected(millis); focusRequesterEmail.requestFocus() },
            initialMillis
        )
    }

    ImeAwareScaffold(
        topBar = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TopAppBar(
                    title = { patientInputTitle(isEditMode) },
                    navigationIcon = { patientInputNavigation(context, navController) },
                    actions = { patientInputActions(context, viewModel, navController) },
                    windowInsets = WindowInsets(0, 0, 0, 0)
                )
                HorizontalDivider()
            }
        },
        contentPadding,
        content = { padding -> with(PatientInputContent(
            focusRequesterPatientNumber,
            viewModel,
            focusRequesterVorname,
            patient,
            focusRequesterName,
            focusManager,
            context,
            navController,
            focusRequesterEmail,
            patientNumber,
            duplicateNumber,
            errorMsg,
            vorname,
            name,
            showDatePicker,
            geburtsdatum,
            email,
            isDefault
        )) { invoke(padding) } }
    )
}
