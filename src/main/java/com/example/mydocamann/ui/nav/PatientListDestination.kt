/*
 * Shows the patient list and wires its callbacks to navigation routes: adding a patient, opening
 * one patient's message list, and editing a patient. Each callback is remembered per
 * navController, so recompositions pass the same lambda instances to PatListScreen.
 */
package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.ui.patient.PatListScreen
import com.example.mydocamann.ui.patient.VerificationViewModel

@Composable
internal fun AnimatedContentScope.PatientListDestination(
    backStackEntry: NavBackStackEntry,
    queries: PatientQueries,
    navController: NavHostController,
    verificationViewModel: VerificationViewModel
) {
    val onAddPatient = remember(navController) {
        { navController.navigate("${Destinations.PATIENT_INPUT}/new") }
    }
    // The query parameter defaultToIn=false is sent every time the list comes from this screen.
    val onMessageList = remember(navController) { { id: Long -> navController.navigate("${Destinations.MESSAGE_LIST}/$id?defaultToIn=false") } }
    val onEditPatient = remember(navController) { { id: Long -> navController.navigate("${Destinations.PATIENT_INPUT}/$id") } }
    PatListScreen(
        queries, navController,
        onAddPatient,
        onMessageList, onEditPatient, verificationViewModel = verificationViewModel
    )
}
