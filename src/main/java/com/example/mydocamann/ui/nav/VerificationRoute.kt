/*
 * Reads a patient number and uid from the route and forwards them positionally, with the queries,
 * controller and caller-supplied view model, to VerificationScreen.
 */
package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.ui.patient.VerificationScreen
import com.example.mydocamann.ui.patient.VerificationViewModel

/**
 * Route of the verification screen; the VerificationViewModel comes from the caller.
 */
@Composable
internal fun AnimatedContentScope.VerificationRoute(
    backStackEntry: NavBackStackEntry,
    patientQueries: PatientQueries,
    navController: NavHostController,
    verificationViewModel: VerificationViewModel,
) {
    // Absent arguments fall back to 0L here and to an empty string on the next line, so
    // VerificationScreen never receives null for either value.
    val patientNumber = backStackEntry.arguments?.getLong("patientNumber") ?: 0L
    val uid = backStackEntry.arguments?.getString("uid") ?: ""
    VerificationScreen(patientNumber, uid, patientQueries, navController, verificationViewModel)
}
