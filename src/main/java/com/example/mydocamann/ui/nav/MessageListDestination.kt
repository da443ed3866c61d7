/*
 * Shows a patient's message list, building its view model from the patient id and the defaultToIn
 * flag read from the back stack entry together with the shared FilterManager. The screen gets the
 * query objects and the nav controller directly, while creating a new message goes through
 * onNewMessage, which opens the input route for the given value.
 */
package com.example.mydocamann.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.mydocamann.data.MessageQueries
import com.example.mydocamann.data.PatientQueries
import com.example.mydocamann.data.ScanQueries
import com.example.mydocamann.ui.common.FilterManager
import com.example.mydocamann.ui.message.MessageListScreen
import com.example.mydocamann.ui.message.MessageListViewModel
import com.example.mydocamann.ui.message.MessageListViewModelFactory

internal class MessageListDestination(
    private val messageQueries: MessageQueries,
    private val filterManager: FilterManager,
    private val patientQueries: PatientQueries,
    private val scanQueries: ScanQueries,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val patientId = backStackEntry.arguments?.getLong("patientId") ?: 0L
        // An absent defaultToIn key or a missing arguments bundle both give false.
        val defaultToIn = backStackEntry.arguments?.getBoolean("defaultToIn") ?: false
        // The factory runs only when this back stack entry has no view model yet, so the patient
        // id and defaultToIn are fixed at first composition.
        val messageListViewModel: MessageListViewModel = viewModel(
            factory = MessageListViewModelFactory(
                messageQueries,
                patientId,
                filterManager,
                defaultToIn
            )
        )
        MessageListScreen(
            patientId = patientId,
            patientQueries = patientQueries,
            messageQueries = messageQueries,
            scanQueries = scanQueries,
            navController = navController,
            viewModel = messageListViewModel,
            onNewMessage = remember(navController) {
                { navController.navigate("${Destinations.MESSAGE_INPUT}/$it") }
            }
        )
    }
}
