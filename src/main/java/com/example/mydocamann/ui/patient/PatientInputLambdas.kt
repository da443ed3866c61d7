package com.example.mydocamann.ui.patient

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// The patient input screen's constant composable lambdas, cached in
// ComposableSingletons$PatientInputScreenKt: the field labels, the calendar icon, and the icons of
// the back and save buttons.
internal val PatientNumberLabel: @Composable () -> Unit = { Text("Patientennummer") }
/**
 * As top-level vals these lambdas are built once and are the same instance on every recomposition,
 * so passing them never counts as a changed parameter.
 */
internal val VornameLabel: @Composable () -> Unit = { Text("Vorname") }
internal val NachnameLabel: @Composable () -> Unit = { Text("Nachname") }
internal val GeburtsdatumLabel: @Composable () -> Unit = { Text("Geburtsdatum") }
/**
 * The content description lets screen readers announce the icon as choosing a date.
 */
internal val DatePickerIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.CalendarToday, contentDescription = "Datum auswählen")
}
internal val EmailLabel: @Composable () -> Unit = { Text("E-Mail") }
internal val BackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Zurück")
}
internal val SaveIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Check, contentDescription = "Speichern")
}
