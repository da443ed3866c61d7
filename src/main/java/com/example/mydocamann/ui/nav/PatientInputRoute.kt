/*
 * Parses an optional patient id from the route, builds a view model factory from the two query
 * objects, obtains PatientInputViewModel through it, and passes the id, queries, controller and
 * model to PatientInputScreen.
 */
package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.ui.di.PatientInputViewModelFactory
import com.example.mydocamann.ui.patient.PatientInputScreen
import com.example.mydocamann.ui.patient.PatientInputViewModel

/**
 * Route of the patient input form; PatientInputViewModelFactory hands the view model its
 * queries.
 */
@Composable
internal fun AnimatedContentScope.PatientInputRoute(
    backStackEntry: NavBackStackEntry,
    patientQueries: PatientQueries,
    messageQueries: MessageQueries,
    navController: NavHostController
) {
    // The id arrives as a string, so a missing argument or a non-numeric value such as "abc"
    // yields null, while "12" yields 12L.
    val patientId = backStackEntry.arguments?.getString("patientId")?.toLongOrNull()
    val factory =
        PatientInputViewModelFactory(
            patientQueries = patientQueries,
            messageQueries = messageQueries
        )
    // viewModel returns the instance already stored for the current owner, so the factory is used
    // only when no PatientInputViewModel exists there yet.
    val model: PatientInputViewModel =
        viewModel(
            factory = factory
        )
    PatientInputScreen(
        patientId = patientId,
        patientQueries = patientQueries,
        messageQueries = messageQueries,
        navController = navController,
        viewModel = model
    )
}
