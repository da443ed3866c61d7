/*
 * Top bar parts of the patient input screen: a title that follows edit mode, plus a back button
 * and a save button that both give short haptic feedback before acting. Their icons are the shared
 * lambdas from PatientInputLambdas.
 */
package com.example.mydocamann.ui.patient

import android.content.Context
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.example.mydocamann.ui.common.vibrateShort

@Composable
internal fun patientInputTitle(isEditMode: State<Boolean>) {
    Text(if (isEditMode.value) "Patient bearbeiten" else "Neuer Patient")
}

@Composable
internal fun patientInputNavigation(context: Context, navController: NavController) {
    IconButton(onClick = { vibrateShort(context); navController.popBackStack() }, content = BackIcon)
}

@Composable
internal fun patientInputActions(context: Context, viewModel: PatientInputViewModel, navController: NavController) {
    // Navigation after saving is left to savePatient, which receives the NavController.
    IconButton(onClick = { vibrateShort(context); viewModel.savePatient(context, navController) }, content = SaveIcon)
}
