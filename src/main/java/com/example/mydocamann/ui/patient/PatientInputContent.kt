/*
 * Draws the patient entry form's fields into the caller's column. Every shown value is read from a
 * State passed in by the caller, and every edit goes back to PatientInputViewModel's change
 * handlers, so the form changes only when the caller's states change. A patient whose isVerified
 * equals 1L gets a locked patient number and birth date, and the keyboard chain then skips the
 * birth date. errorMsg is shared by all fields: it turns the focused border red only on fields
 * that are still blank, and it is also printed under the form. Done on the e-mail field clears
 * focus, vibrates and asks the view model to save.
 */
package com.example.mydocamann.ui.patient

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.mydocamann.data.Patient
import com.example.mydocamann.ui.common.vibrateShort

/**
 * Holds the states and focus requesters of the patient input screen and draws its fields into a
 * column. The focus chain runs patient number, first name, last name, then birth date or e-mail,
 * and the Done action on e-mail saves.
 */
// Blank fields, or any field with force set, get a light red background; otherwise the
// background stays transparent.
internal fun fieldColor(text: String, force: Boolean = false) = if (text.isBlank() || force) Color(0xFFFFE0E0) else Color.Transparent

/**
 * True only when an error message exists and this field is blank. For example, with an error set
 * and a first name of "Anna", this is false, so filled fields keep the primary border while the
 * message is shown.
 */
internal fun hasError(errorMsg: State<String?>, text: String) = errorMsg.value != null && text.isBlank()

/**
 * Keeps no state of its own beyond what it is given. showDatePicker is the only state this class
 * writes; every other State is only read.
 */
class PatientInputContent(
    private val focusRequesterPatientNumber: FocusRequester,
    private val viewModel: PatientInputViewModel,
    private val focusRequesterVorname: FocusRequester,
    private val patient: State<Patient?>,
    private val focusRequesterName: FocusRequester,
    private val focusManager: FocusManager,
    private val context: Context,
    private val navController: NavController,
    private val focusRequesterEmail: FocusRequester,
    private val patientNumber: State<String>,
    private val duplicateNumber: State<Boolean>,
    private val errorMsg: State<String?>,
    private val vorname: State<String>,
    private val name: State<String>,
    private val showDatePicker: MutableState<Boolean>,
    private val geburtsdatum: State<String>,
    private val email: State<String>,
    private val isDefault: State<Boolean>
) {

    // Declared as a ColumnScope member extension, so callers need both this object and a
    // ColumnScope receiver in scope to call it. The fields then stack in the caller's Column.
    // Reading each .value inside composition makes the form recompose when that state changes.
    @Composable
    fun ColumnScope.invoke(paddingValues: PaddingValues) {
        // Disabled for verified patients. The background is red when the field is blank or
        // duplicateNumber is true. The focused border is red on a duplicate, or on a blank field
        // while an error exists. For example, "123" marked as a duplicate gets both a red
        // background and a red border.
        OutlinedTextField(
            value = patientNumber.value,
            onValueChange = { viewModel.onPatientNumberChange(it) },
            label = { Text("Patientennummer") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(
                onNext = { focusRequesterVorname.requestFocus() }
            ),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesterPatientNumber),
            enabled = !(patient.value?.isVerified == 1L),
            colors = TextFieldDefaults.outlinedTextFieldColors(
                containerColor = fieldColor(patientNumber.value, duplicateNumber.value),
                focusedBorderColor = if (!duplicateNumber.value && !hasError(errorMsg, patientNumber.value)) MaterialTheme.colorScheme.primary else Color.Red
            ),
            singleLine = true
        )

        // Vorname
        OutlinedTextField(
            value = vorname.value,
            onValueChange = { viewModel.onVornameChange(it) },
            label = { Text("Vorname") },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(
                onNext = { focusRequesterName.requestFocus() }
            ),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesterVorname),
            colors = TextFieldDefaults.outlinedTextFieldColors(
                containerColor = fieldColor(vorname.value),
                focusedBorderColor = if (hasError(errorMsg, vorname.value)) Color.Red else MaterialTheme.colorScheme.primary
            ),
            singleLine = true
        )

        // Nachname
        OutlinedTextField(
            value = name.value,
            onValueChange = { viewModel.onNameChange(it) },
            label = { Text("Nachname") },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(
                onNext = {
                    // Nach Nachname -> Datumsfenster direkt öffnen
                    if (patient.value?.isVerified == 1L) {
                        // The birth date field is disabled for verified patients, so focus jumps
                        // straight to e-mail.
                        focusRequesterEmail.requestFocus()
                    } else {
                        // Only raises the shared flag and does not move focus, so the first name
                        // and last name steps are followed by whatever reacts to showDatePicker.
                        showDatePicker.value = true
                    }
                }
            ),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesterName),
            colors = TextFieldDefaults.outlinedTextFieldColors(
                containerColor = fieldColor(name.value),
                focusedBorderColor = if (hasError(errorMsg, name.value)) Color.Red else MaterialTheme.colorScheme.primary
            ),
            singleLine = true
        )

        // Geburtsdatum
        Box(modifier = Modifier.fillMaxWidth()) {
            // Read-only, and onValueChange discards input, so the text changes only through
            // geburtsdatum from outside. It has no focus requester, so the Next chain never lands
            // here.
            OutlinedTextField(
                value = geburtsdatum.value,
                onValueChange = {},
                label = { Text("Geburtsdatum") },
                readOnly = true,
                trailingIcon = {
                    Icon(
                        imageVector = Icons.Default.CalendarToday,
                        contentDescription = "Datum auswählen"
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !(patient.value?.isVerified == 1L),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    containerColor = fieldColor(geburtsdatum.value),
                    focusedBorderColor = if (hasError(errorMsg, geburtsdatum.value)) Color.Red else MaterialTheme.colorScheme.primary
                ),
                singleLine = true
            )
            // remember keeps one interaction source across recompositions. With indication set to
            // null below, the overlay shows no ripple when tapped.
            val interactionSource = remember { MutableInteractionSource() }
            // Transparent overlay so a tap anywhere on the read-only field opens the date picker
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) {
                        // Repeats the verification check used for enabled. The overlay sits above
                        // the field and receives taps even when the field is disabled, so without
                        // this check verified patients could still open the picker.
                        if (patient.value?.isVerified != 1L) showDatePicker.value = true
                    }
            )
        }

        // Email
        OutlinedTextField(
            value = email.value,
            onValueChange = { viewModel.onEmailChange(it) },
            label = { Text("E-Mail") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    vibrateShort(context)
                    viewModel.savePatient(context, navController)
                }
            ),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesterEmail),
            colors = TextFieldDefaults.outlinedTextFieldColors(
                containerColor = fieldColor(email.value),
                focusedBorderColor = if (hasError(errorMsg, email.value)) Color.Red else MaterialTheme.colorScheme.primary
            ),
            singleLine = true
        )

        // The label text is not clickable; only the checkbox itself toggles the flag.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // checked mirrors isDefault, so the box changes only after the view model updates that
            // state. A tap with no state update leaves it visually unchanged.
            Checkbox(
                checked = isDefault.value,
                onCheckedChange = {
                    vibrateShort(context); viewModel.onIsDefaultChange(
                    it
                )
                }
            )
            // Fixed 8 dp gap between the box and its label.
            Spacer(Modifier.width(8.dp))
            Text("Als Standardpatient verwenden")
        }
        // Shown whenever errorMsg is non-null, whichever field caused it. A filled field therefore
        // keeps its normal colours while the message is still displayed.
        errorMsg.value?.let { err ->
            Text(
                text = err,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
