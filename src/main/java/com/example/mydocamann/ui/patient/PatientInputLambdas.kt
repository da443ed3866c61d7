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
internal val PatientInputLambda1: @Composable () -> Unit = { Text("Patientennummer") }
internal val PatientInputLambda2: @Composable () -> Unit = { Text("Vorname") }
internal val PatientInputLambda3: @Composable () -> Unit = { Text("Nachname") }
internal val PatientInputLambda4: @Composable () -> Unit = { Text("Geburtsdatum") }
internal val PatientInputLambda5: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.CalendarToday, contentDescription = "Datum auswählen")
}
internal val PatientInputLambda6: @Composable () -> Unit = { Text("E-Mail") }
internal val PatientInputLambda7: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Zurück")
}
internal val PatientInputLambda8: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Check, contentDescription = "Speichern")
}
