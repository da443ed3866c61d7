/*
 * Shows the message input screen for the patient id taken from the back stack entry, passing the
 * query objects and a shared view model through. Its onMessageSaved callback picks where
 * navigation goes when the screen finishes: a save returns to this patient's message list,
 * anything else goes back one step.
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
import com.example.mydocamann.ui.message.MessageInputScreen
import com.example.mydocamann.ui.message.MessageViewModel
import com.example.mydocamann.ui.message.MessageViewModelFactory

internal class MessageInputDestination(
    private val patientQueries: PatientQueries,
    private val messageQueries: MessageQueries,
    private val scanQueries: ScanQueries,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val patientId = backStackEntry.arguments?.getLong("patientId") ?: 0L
        // viewModel() keeps one instance per back stack entry, so the factory is only used when
        // this entry has none yet.
        val messageViewModel: MessageViewModel = viewModel(
            factory = MessageViewModelFactory(patientQueries, messageQueries)
        )
        MessageInputScreen(
            patientId = patientId,
            patientQueries = patientQueries,
            messageQueries = messageQueries,
            scanQueries = scanQueries,
            navController = navController,
            viewModel = messageViewModel,
            onMessageSaved = remember(patientId, navController) {
                { isSave ->
                    if (isSave) {
                        // Pops every entry above the matching list route and keeps the list
                        // itself; for patient 42 the route is message_list/42?defaultToIn=false,
                        // and if no entry matches, popBackStack returns false and nothing is
                        // popped.
                        navController.popBackStack("${Destinations.MESSAGE_LIST}/$patientId?defaultToIn=false", inclusive = false)
                    } else {
                        // Not saved, so only this input screen is removed.
                        navController.popBackStack()
                    }
                }
            }
        )
    }
}
